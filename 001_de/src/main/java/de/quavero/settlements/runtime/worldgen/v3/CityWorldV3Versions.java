/*
 * Holds the identifiers, version numbers and settings hashes that tag city-world generator output,
 * plus predicates that classify a stored generator version or blueprint. Six generations sit side
 * by side: C0, C1, C2, C3, the lazy C3 variant and the current one with generator version 8.
 * isSupportedBlueprint and isSupportedVersionVector accept input only when it exactly matches one
 * generation's id/hash pair or version triple. The remaining predicates map a single generator
 * version onto feature groups. All state is immutable static constants, so no call order applies
 * and no instance is needed.
 */
package de.quavero.settlements.runtime.worldgen.v3;

/** Isolierte Versionen fuer den CityWorld-V3-Entwicklungspfad. */
public final class CityWorldV3Versions {
    /**
     * C0 triple: generator, terrain profile and city layout are all 3. isSupportedVersionVector
     * checks the three together as (3,3,3), so changing only one of them makes stored C0 triples
     * fail that check.
     */
    public static final int LEGACY_C0_GENERATOR_VERSION = 3;
    public static final int LEGACY_C0_TERRAIN_PROFILE_VERSION = 3;
    public static final int LEGACY_C0_CITY_LAYOUT_VERSION = 3;
    /**
     * Generator ids share one namespace prefix and differ only in their suffix. No predicate in
     * this class reads a generator id; recognition goes through blueprint id and hash, or through
     * integer versions.
     */
    public static final String LEGACY_C0_GENERATOR_ID = "b7_settlements:city_world_v3_noise_v1";
    public static final String LEGACY_C0_BLUEPRINT_ID = "b7_settlements:city_world_v3_c0";
    /**
     * Paired only with LEGACY_C0_BLUEPRINT_ID in isSupportedBlueprint. The comparison is
     * String.equals, so it is exact and case sensitive: the same hex digits in upper case are
     * rejected.
     */
    public static final String LEGACY_C0_SETTINGS_HASH =
            "db7bd212cea303c303d9779ca8e540a2cc9baf59a0a13e630a0cedc77056c7fe";

    /**
     * C1 uses 4 for all three vector parts. Generator version 4 is the lowest number
     * usesC1OrNewerFeatures accepts, and C0's 3 is the only known version it rejects.
     */
    public static final int LEGACY_C1_GENERATOR_VERSION = 4;
    public static final int LEGACY_C1_TERRAIN_PROFILE_VERSION = 4;
    public static final int LEGACY_C1_CITY_LAYOUT_VERSION = 4;
    public static final String LEGACY_C1_GENERATOR_ID = "b7_settlements:city_world_v3_noise_c1";
    public static final String LEGACY_C1_BLUEPRINT_ID = "b7_settlements:city_world_v3_c1";
    public static final String LEGACY_C1_SETTINGS_HASH =
            "f16f1e46917ec03baa7d6f6b7690560db8f05ff9142b8809c4a3ea12c3c3d806";
    /**
     * C2 raises all three parts to 5. It is the oldest generation counted by
     * usesNativeTerrainPlanning, which accepts 5, 6, 7 and 8 but not 3 or 4.
     */
    public static final int LEGACY_C2_GENERATOR_VERSION = 5;
    public static final int LEGACY_C2_TERRAIN_PROFILE_VERSION = 5;
    public static final int LEGACY_C2_CITY_LAYOUT_VERSION = 5;
    /**
     * Land/water versioning starts at 1 here and goes with LEGACY_LAND_WATER_ID. C3 raises it to
     * 2, which equals the current LAND_WATER_VERSION. No predicate reads land/water versions, so
     * they never change which triples are accepted.
     */
    public static final int LEGACY_LAND_WATER_VERSION = 1;
    public static final String LEGACY_C2_GENERATOR_ID = "b7_settlements:city_world_v3_noise_c2";
    /**
     * Blueprint ids are what isSupportedBlueprint compares, and each is accepted only alongside
     * the hash of its own generation.
     */
    public static final String LEGACY_C2_BLUEPRINT_ID = "b7_settlements:city_world_v3_c2";
    public static final String LEGACY_C2_SETTINGS_HASH =
            "5e1e1b029c9b668296cd3746b728b185b44023190b406d43d86b4f6bea629744";
    public static final String LEGACY_LAND_WATER_ID = "b7_settlements:city_world/land_water_v1";
    /**
     * C3 is the first generation whose vector parts diverge: generator 6, terrain 6, city layout
     * 8. Its triple (6,6,8) differs from lazy C3 (7,6,8) and current (8,6,8) only in the generator
     * version, so that number alone separates these three in isSupportedVersionVector.
     */
    public static final int LEGACY_C3_GENERATOR_VERSION = 6;
    public static final int LEGACY_C3_TERRAIN_PROFILE_VERSION = 6;
    /**
     * City layout jumps from 5 in C2 to 8 in C3. No generation uses 6 or 7 for city layout, so
     * isSupportedVersionVector rejects any triple that carries either value there.
     */
    public static final int LEGACY_C3_CITY_LAYOUT_VERSION = 8;
    /**
     * Equals LAND_WATER_VERSION, which the contract writes as land_water=2.
     */
    public static final int LEGACY_C3_LAND_WATER_VERSION = 2;
    /**
     * Dynamic network versions rise 12, 13, 14 across C3, lazy C3 and current.
     * isSupportedVersionVector does not check them, and only the current 14 is written into
     * SETTINGS_CONTRACT.
     */
    public static final int LEGACY_C3_DYNAMIC_NETWORK_VERSION = 12;
    public static final String LEGACY_C3_GENERATOR_ID = "b7_settlements:city_world_v3_noise_c3";
    public static final String LEGACY_C3_BLUEPRINT_ID = "b7_settlements:city_world_v3_c3";
    public static final String LEGACY_C3_SETTINGS_HASH =
            "f96322834203daf7ead2d8e297cbd26950e88ffc461820d0416cea122c306d98";
    /**
     * Lazy C3 generator version 7 sits between C3 (6) and current (8). usesC1OrNewerFeatures,
     * usesNativeTerrainPlanning, usesC3GenerationContracts and isFrozenDecodeOnlyVersion all
     * return true for it.
     */
    public static final int LEGACY_C3_LAZY_GENERATOR_VERSION = 7;
    public static final int LEGACY_C3_LAZY_TERRAIN_PROFILE_VERSION = 6;
    public static final int LEGACY_C3_LAZY_CITY_LAYOUT_VERSION = 8;
    public static final int LEGACY_C3_LAZY_DYNAMIC_NETWORK_VERSION = 13;
    /**
     * Lazy C3 regional plan version is 4. The current contract writes regional_plan=5 as a literal
     * inside SETTINGS_CONTRACT, not through a constant, so changing the current value means
     * editing that string directly.
     */
    public static final int LEGACY_C3_LAZY_REGIONAL_PLAN_VERSION = 4;
    public static final String LEGACY_C3_LAZY_GENERATOR_ID =
            "b7_settlements:city_world_v3_noise_c3_lazy_v1";
    /**
     * Lazy C3 is the first generation with a planner id. PLANNER_ID keeps the same name with a v2
     * suffix, and the current contract embeds it.
     */
    public static final String LEGACY_C3_LAZY_PLANNER_ID = "b7_settlements:city_world_v3_lazy_c3_v1";
    public static final String LEGACY_C3_LAZY_BLUEPRINT_ID =
            "b7_settlements:city_world_v3_c3_lazy_v1";
    public static final String LEGACY_C3_LAZY_SETTINGS_HASH =
            "3e182036a65b1c13625aaa6606d49f06914861e7ed56bb986170037639f19721";

    /**
     * Current generation. GENERATOR_VERSION is the only value for which isCurrentPlanningVersion
     * is true, and the only known version isFrozenDecodeOnlyVersion rejects. Raising it without
     * adding the old number to the legacy lists and predicates would make every predicate stop
     * recognizing that old number.
     */
    public static final int GENERATOR_VERSION = 8;
    /**
     * Terrain 6 here and city layout 8 below equal the C3 and lazy C3 values, so the current
     * triple is (8,6,8).
     */
    public static final int TERRAIN_PROFILE_VERSION = 6;
    /**
     * Zone layout and zone topology are both 4 and appear in the contract as zone_layout=4 and
     * zone_topology=4. Neither is part of the version triple.
     */
    public static final int ZONE_LAYOUT_VERSION = 4;
    public static final int ZONE_TOPOLOGY_VERSION = 4;
    public static final int LAND_WATER_VERSION = 2;
    /**
     * Also written into the contract, together with CITY_LAYOUT_ID, so version and id change the
     * text together.
     */
    public static final int CITY_LAYOUT_VERSION = 8;
    public static final int ROAD_PLAN_VERSION = 2;
    public static final int HYDROLOGY_VERSION = 2;
    public static final int EARTHWORK_PROFILE_VERSION = 1;
    /**
     * SAVED_DATA_SCHEMA_VERSION, and the ids BIOME_SOURCE_ID, ZONE_TOPOLOGY_ID, LAND_WATER_ID,
     * ROAD_PLAN_ID and HYDROLOGY_ID below, do not appear in SETTINGS_CONTRACT. Changing any of
     * them leaves the contract text as it is.
     */
    public static final int SAVED_DATA_SCHEMA_VERSION = 1;
    public static final int DYNAMIC_NETWORK_VERSION = 14;
    /**
     * Half-block road profile, vanilla road palette and connector snapshot appear in the contract
     * as half_block_road_profile=1, vanilla_road_palette=1 and connector_snapshot=2. They follow
     * three schema lines that are fixed at 1 as literals.
     */
    public static final int HALF_BLOCK_ROAD_PROFILE_VERSION = 1;
    public static final int VANILLA_ROAD_PALETTE_VERSION = 1;
    public static final int CONNECTOR_SNAPSHOT_VERSION = 2;
    /**
     * Keeps the lazy C3 naming with a v2 suffix. Only the numeric GENERATOR_VERSION goes into the
     * contract, as generator=8; this id does not.
     */
    public static final String GENERATOR_ID = "b7_settlements:city_world_v3_noise_c3_lazy_v2";
    /**
     * Embedded verbatim in the contract as planner=b7_settlements:city_world_v3_lazy_c3_v2, on the
     * second line.
     */
    public static final String PLANNER_ID = "b7_settlements:city_world_v3_lazy_c3_v2";
    public static final String BIOME_SOURCE_ID = "b7_settlements:city_world_v3_macro_zones_v1";
    public static final String ZONE_TOPOLOGY_ID = "b7_settlements:city_world/zone_topology_v4";
    public static final String LAND_WATER_ID = "b7_settlements:city_world/land_water_v2";
    /**
     * The only id joined to a version in the contract: the entry reads
     * city_layout=8:b7_settlements:city_layout/native_terrain_quarters_c3_envelope_v8, with a
     * colon between version and id.
     */
    public static final String CITY_LAYOUT_ID =
            "b7_settlements:city_layout/native_terrain_quarters_c3_envelope_v8";
    public static final String ROAD_PLAN_ID = "b7_settlements:city_world/road_graph_v2";
    public static final String HYDROLOGY_ID = "b7_settlements:city_world/hydrology_v2";
    /**
     * Shares the _v2 suffix with GENERATOR_ID and PLANNER_ID. Together with SETTINGS_HASH it forms
     * the first pair isSupportedBlueprint checks.
     */
    public static final String BLUEPRINT_ID = "b7_settlements:city_world_v3_c3_lazy_v2";
    /**
     * Settings text of the current generation. String.join puts one newline between entries and
     * none at the end. Each entry is key=value with colon-separated sub-clauses, and numeric parts
     * come from the constants above, so the first line is generator=8. Formulas inside the text
     * are never evaluated here. For example, trader_town=min(45,target+ceil(target/2)) would read
     * as 30 for target 20 and 45 for target 30. Line order and spelling are part of the value, and
     * the string is built during class initialization because String.join is not a compile-time
     * constant.
     */
    public static final String SETTINGS_CONTRACT = String.join("\n",
            "generator=" + GENERATOR_VERSION,
            "planner=" + PLANNER_ID,
            "terrain_profile=" + TERRAIN_PROFILE_VERSION,
            "zone_layout=" + ZONE_LAYOUT_VERSION,
            "zone_topology=" + ZONE_TOPOLOGY_VERSION,
            "land_water=" + LAND_WATER_VERSION,
            "city_layout=" + CITY_LAYOUT_VERSION + ":" + CITY_LAYOUT_ID,
            "road_plan=" + ROAD_PLAN_VERSION,
            "hydrology=" + HYDROLOGY_VERSION,
            "earthwork=" + EARTHWORK_PROFILE_VERSION,
            "dynamic_network=" + DYNAMIC_NETWORK_VERSION,
            "regional_plan=5",
            "local_place_envelope_schema=1",
            "local_layout_evidence_schema=1",
            "local_envelope_certificate_schema=1",
            "half_block_road_profile=" + HALF_BLOCK_ROAD_PROFILE_VERSION,
            "vanilla_road_palette=" + VANILLA_ROAD_PALETTE_VERSION,
            "connector_snapshot=" + CONNECTOR_SNAPSHOT_VERSION,
            "locations_per_zone=capacity_based_v3:capacity_authority=2"
                    + ":required_each_zone=2"
                    + ":minimum_target_locations=first_constructive_nested_prefix_covering_"
                    + "all_usable_cells_within_1500_blocks"
                    + ":owning_city_total_ordinal=0"
                    + ":primary_trader_outpost_total_ordinal=1"
                    + ":all_five_cheap_ZoneCapacity_receipts_complete_before_any_search"
                    + ":persisted"
                    + ":maximum=15",
            "locations_total=exactly_50"
                    + ":deterministic_redistribution_to_zones_with_free_capacity"
                    + ":total_capacity_below_50_fail_closed_before_search",
            "location_target_authority=v2:frozen_from_persisted_capacity_allocation"
                    + "_before_search"
                    + ":required_locations=2_semantic_owner_city_plus_primary_outpost"
                    + ":target_range=minimum_target_locations..capacity_locations"
                    + ":UNKNOWN_timeout_or_search_exhaustion_never_reduce_target"
                    + ":old_pinned_plans_unchanged",
            "city_building_layout=v8:targets=capital_32..40:trader_town_16..30"
                    + ":small_town_16..30:village_10..18:hamlet_4..9"
                    + ":capital_frontage_candidate_cells=60:exact_multi_cell_occupied_cells"
                    + ":asset_id_all_different:max_uses_per_city=1"
                    + ":multi_frontage_requires_all_connectors"
                    + ":bounded_exact_packing:maximum_exact_packing_work=8000000"
                    + ":work_exhaustion_typed_UNKNOWN"
                    + ":building_resource_schema=6:data_authored_catalog_policy"
                    + ":multipart_structure_parts_atomic_one_logical_asset",
            "building_catalog=v2:building_resource_schema=6"
                    + ":logical_assets=data_driven_from_pinned_catalog"
                    + ":asset_count_unbounded_by_contract:unique_logical_ids_required"
                    + ":citywide_asset_id_all_different:no_repeat"
                    + ":rotation_mirror_and_structure_parts_share_one_asset_identity",
            "capital_compact_topology=v1:target_buildings=32..40:unique_road_cells=33"
                    + ":undirected_road_edges=32"
                    + ":topology=three_parallel_streets_3x9_plus_one_edge_spine_9"
                    + ":raw_frontage_cells=64:canonical_frontage_candidate_cells=60",
            "legacy_compact_start_city=v1:target_buildings=25:unique_asset_ids=25"
                    + ":unique_physical_anchor_cells=25:unique_road_cells=19"
                    + ":undirected_road_edges=18"
                    + ":topology=three_parallel_streets_3x5_plus_one_edge_spine_7"
                    + ":real_frontage_candidate_cells=36",
            "frontage_candidate_domains=v2:capital=60"
                    + ":trader_town=min(45,target+ceil(target/2))"
                    + ":small_town=min(45,target+ceil(target/2))"
                    + ":village=min(24,target+ceil(target/2))"
                    + ":hamlet=target",
            "c3_district_count=v1:deterministic_balanced"
                    + ":regular_preferred_plots_per_district=8"
                    + ":small_town_preferred_plots_per_district=10"
                    + ":capital_terrain_fallback_preferred_plots_per_district=6"
                    + ":selected=clamp(ceil(target/preferred)"
                    + ",validated_role_and_requested_interval)"
                    + ":seed_variation=topology_and_asset_transforms_only",
            "exact_building_conflicts=v1:same_plot_or_same_physical_anchor_cell"
                    + ":exact_transformed_property_property"
                    + ":exact_left_access_right_property"
                    + ":exact_right_access_left_property"
                    + ":public_road_and_foreign_frontage_excluded"
                    + ":all_authored_connectors_required",
            "exact_building_packing=v1:integrated_asset_and_placement_dynamic_MRV_forward_check"
                    + ":whole_live_memory_preflight_bytes_max=8388608"
                    + ":includes_option_construction_peak_and_retained_options"
                    + "_and_conflict_bitsets_and_ordinalization_and_primitive_SearchArena"
                    + "_and_success_conversion"
                    + ":preflight_before_bounded_allocation"
                    + ":maximum_work=8000000:work_or_memory_exhaustion_typed_UNKNOWN",
            "exact_building_search_trail=v1"
                    + ":reversible_skip_domain_clearing"
                    + ":entries=T*W+(S==0_or_W==0?0:W+S-1)"
                    + ":T=target:W=words_per_option:S=asset_count-target"
                    + ":preflighted_in_whole_live_SearchArena",
            "property_edge_metadata=v1"
                    + ":marker_type=property_edge_span"
                    + ":encoding=edge-offset-v1"
                    + ":canonical_side_start_end_inset"
                    + ":inclusive_run_minimum_blocks=5"
                    + ":inset_blocks=0..4"
                    + ":validated_inside_property"
                    + ":runtime_rotation_mirror_transform"
                    + ":no_planner_NBT_scan",
            "property_edge_adjacency=v1:authority=property_edge_metadata_v1"
                    + ":conflict_only_if_transformed_opposing_overlapping_HEDGE_HEDGE"
                    + "_and_actual_free_gap_blocks_lt_2"
                    + ":HEDGE_OPEN_contact_allowed:OPEN_OPEN_contact_allowed"
                    + ":no_NBT_trim:no_service_alley_materialization",
            "building_pedestrian_access=v1"
                    + ":authority=data_authored_road_frontage_metadata"
                    + ":selector=connection_category_path"
                    + ":no_asset_or_connector_id_dispatch"
                    + ":road_class=FOOTPATH:width_blocks=1..2:cardinal_straight"
                    + ":persisted_material=minecraft:coarse_dirt"
                    + ":deterministic_exact_surface_profile:sidewalk_blocks_per_side=0"
                    + ":vehicle_eligible=false",
            "traders=size_scaled_v3:N2..10=1:N11..14=2:N15=3:plan5_total_ordinals"
                    + "_primary_1_regional_10_14"
                    + ":normal_internal_trader_ordinals_9_13"
                    + ":exactly_one_primary_outpost_per_zone"
                    + ":owning_city_nontrader"
                    + ":additional_traders_regional:all_other_locations_none"
                    + ":one_per_location:fleet_total_5..15",
            "primary_trader_outpost=v1:data_role=PRIMARY_TRADER_OUTPOST"
                    + ":placement_band=TRADER_GATEWAY"
                    + ":one_per_zone:existing_TOTAL1_Location_CitySpec_and_build"
                    + ":never_internal_small_town_trader_slot"
                    + ":owner_city_TOTAL0"
                    + ":bounds_gap_inclusive_50..100:preferred_64..80"
                    + ":distance=shortest_built_bounds_to_built_bounds"
                    + ":full_outpost_BUILT_CORE_DRY_CORE_envelope_reserved_before_search"
                    + ":gateway_tiers=CITY_EDGE_then_ROAD_SIDE"
                    + ":full_width_5_vehicle_road_reserved"
                    + ":START_spawn_and_trader_gateways_distinct"
                    + ":full_padded_dry_50_block_spawn_corridor_disjoint"
                    + ":all_exact_REJECT_backtracks_TOTAL1_then_TOTAL0"
                    + ":UNKNOWN_stays_UNKNOWN:no_target_or_rule_reduction"
                    + ":PLANNING=5_drafts_0_final_specs:FINAL=0_drafts_5_specs"
                    + ":road_emission=chunk_local_route_materializer"
                    + ":restore=existing_TOTAL1_replay_build_planner_free",
            "trader_search=v4:current_v8_lazy_fixed_target"
                    + ":primary_outpost_dedicated_TOTAL1"
                    + ":zero_one_two_internal_regional_from_versioned_target_count"
                    + ":integrated_ordinal_prefix_search"
                    + ":all_trader_constraints_before_terminal_exact"
                    + ":lazy_cartesian_diagnostic_product_saturates_at_Long_MAX_VALUE"
                    + ":no_artificial_top_k:no_ordinary_first_or_cardinality_band_search",
            "coverage_radius_blocks=1500", "trader_envelope_gap_blocks=1000",
            "regional_candidate_k_max=6"
                    + ":required_connectivity_fallback=lazy_complete_cross_cut",
            "regional_loops_max=2:detour_factor_gt_1.6",
            "regional_grid=256"
                    + ":template_eroded_largest_4_neighbor_component"
                    + ":routing_grid=16:edge_relief_delta_max_10"
                    + ":nonreusable_gateway_stub_same_relief_limit"
                    + ":candidate_local_exact_REJECT_without_routing_revision",
            "regional_route_search=v5:complete_disconnected_pair_fail_fast"
                    + ":nominal_exact_searches_per_zone=min_48_3N_plus_4"
                    + ":optional_searches_stop_at_nominal"
                    + ":required_searches_total_astar_expansion_bounded"
                    + ":per_search_expansion_cap=min_65536_remaining_zone_expansions"
                    + ":rejected_seal_requires_novel_authority_mutation"
                    + ":after_each_novel_mutation_revalidate_all_selected_gateway_outward_steps"
                    + ":first_invalid_ordinal_rejects_exact_anchor_and_resumes"
                    + "_bounded_selection_for_required_or_optional_route"
                    + ":published_exact_routes_budget=max_nominal_or_used"
                    + ":verify_budget_equals_max_nominal_or_used_and_lte_total_astar_expansions_budget"
                    + ":verify_exact_routes_used_lte_total_astar_expansions_used",
            "regional_route_cache=v3"
                    + ":identity=both_gateways_and_outward_ports"
                    + ":accepted_routes_deterministic_insertion_order_fifo"
                    + ":accepted_modeled_memory=entry_base_512_plus_centerline_point_96_each"
                    + ":accepted_modeled_bytes_per_zone_max_8388608"
                    + ":evict_oldest_before_insert"
                    + ":oversize_route_bypasses_cache"
                    + ":eviction_or_bypass_recomputes_under_shared_astar_budget"
                    + ":complete_disconnected_negative_cache_optional_only"
                    + "_and_lte_nominal_exact_searches"
                    + ":required_complete_disconnected_learned_as_pair_nogood"
                    + "_not_cached"
                    + ":work_limit_and_authority_error_and_endpoint_authority_changed"
                    + "_not_cached",
            "routing_authority_revision=v2:initial_zero"
                    + ":monotone_exact_node_or_segment_removal_only"
                    + ":advance_once_per_novel_seal_mutation"
                    + ":duplicate_or_nonmutating_rejection_no_advance"
                    + ":accepted_exact_unary_cache_entries_revision_stamped"
                    + ":same_revision_reused"
                    + ":after_revision_change_revalidate_gateway_outward_port_and_step_only"
                    + ":still_authorized_restamped"
                    + ":unauthorized_becomes_typed_gateway_rejection"
                    + ":rejected_entries_reused_under_monotone_authority"
                    + ":lazy_selection_invalidated"
                    + ":overflow_fail_closed",
            "fleet_density=capacity_objective_v3"
                    + ":global_target_50"
                    + ":minimize_exact_rational_max_minus_min_A_usable_over_N"
                    + ":tie_min_added_locations_then_progression_order_counts"
                    + ":N=minimum_target_locations..precomputed_zonal_capacity_lte_15"
                    + ":required_locations=2_separate_from_coverage_floor"
                    + ":all_zone_capacities_known_before_search"
                    + ":targets_persisted:deterministic_redistribution_to_free_capacity",
            "construction_mask=exact_irregular_local_envelopes",
            "local_plan_variants=v5:complete_authored_variants_for_total_ordinals_0..14"
                    + "_loaded_before_search"
                    + ":TOTAL1_uses_dedicated_primary_trader_outpost_variants"
                    + ":ordinary_authored_order=ordinary_first_then_fallbacks"
                    + ":nonvillage_at_most_first_materializable_per_district_range"
                    + ":village_all_materializable_plot_counts_10..18"
                    + ":sequential_variant_ordinals"
                    + ":fallback_village_priority=min_envelope_max_dimension"
                    + "_then_bounding_box_area_then_variant"
                    + ":identity_role_plot_count_variant_and_target_location_count_frozen",
            "lazy_c3_preparation=v4:current_path=prepareV8->LazyReady(PRIMARY_COARSE_READY)"
                    + "->BoundLazyObjective"
                    + ":capacity_authority=2:required_locations=2"
                    + ":minimum_target_locations=constructive_coverage_witness_floor"
                    + ":all_five_cheap_capacities_complete_before_any_search"
                    + ":atomic_TOTAL0_city_and_TOTAL1_outpost_capacity_prefix_with_full_hull"
                    + "_and_vehicle_road_reservation"
                    + ":canonical_primaryCandidateIds_for_full_nested_prefix"
                    + ":complete_authored_variants_for_total_ordinals_0..14"
                    + ":productive_path_excludes_OrdinaryReady_prepareV7_dense_and_FineCSP"
                    + ":continuation_requires_monotone_undirected_primitive_exact_unary_surface"
                    + "_and_gateway_stub_authority"
                    + ":no_detail_string_parsing",
            "lazy_c3_candidate_stream=v5:fixed_target"
                    + ":canonical_primaryCandidateIds_prefix_witness_first"
                    + "_before_cartesian_primary_fallback"
                    + ":failed_witness_REJECT_falls_through_to_complete_fallback"
                    + ":UNKNOWN_terminal_without_phase_progress"
                    + ":global_order=PRIMARY_COARSE_then_complete_ALL_COARSE_including_primary"
                    + "_overflow_and_mixed_then_FINE_REPAIR"
                    + ":fine_pages_only_after_positive_complete_revision_stamped_ALL_COARSE_exhaustion"
                    + ":all_coarse_centers_retained_after_activated_fine_pages_for_mixed"
                    + "_fine_coarse_completeness"
                    + ":ordinary_owner=variant_index_times_spatial_owner_count_plus_spatial_owner"
                    + ":ordinary_child_0=coarse_center"
                    + ":ordinary_children_1..255=16_block_offsets"
                    + ":TOTAL1_owner=selected_TOTAL0_spatial_owner_times_authored_variant"
                    + ":TOTAL1_coarse_children=complete_canonical_city_edge_then_roadside"
                    + "_gateway_domain_lte_256_before_owner_backtrack"
                    + ":initial_pages=exact_frozen_target:additional_pages_positive_canonical_expansion_only"
                    + ":canonical_prefix_dependent_owner_and_child_order"
                    + ":no_global_materialized_fine_domain:exact_targets=minimum_target_locations..15"
                    + ":one_persistent_continuation",
            "bounded_replans=v2"
                    + ":local_anchor_replans_per_zone_max_8"
                    + ":fleet_materialization_replans_max_8"
                    + ":route_pair_replans_total_astar_expansion_and_accounted_memory_bounded"
                    + ":reject_exact_anchor_primary_outpost_gateway_or_completely_disconnected_exact_pair"
                    + ":outpost_domain_exhaustion_backtracks_owning_city"
                    + ":replan_affected_zone_and_later_trader_dependencies"
                    + ":no_location_or_target_removal",
            "lazy_c3_phase_progress=v1"
                    + ":PRIMARY_COARSE_completion_requires_positive_complete_exhaustion"
                    + ":ALL_COARSE_completion_requires_positive_complete_revision_stamped"
                    + "_exhaustion"
                    + ":UNKNOWN_timeout_work_limit_or_revision_change_never_completes_or_advances_a_phase",
            "lazy_c3_target_progress=v2"
                    + ":fixed_from_persisted_capacity_allocation"
                    + ":required_locations=2_separate_from_minimum_target_locations"
                    + ":BoundLazyObjective_searches_exact_target_only"
                    + ":UNKNOWN_timeout_work_limit_revision_change_or_search_exhaustion_never_changes_target",
            "lazy_c3_terminal_exact=v2:cheap_support_compatibility_trader_gap_route_constraints"
                    + "_primary_outpost_hull_and_terminal_coverage_before_exact"
                    + ":exact_only_for_complete_terminal_proposals"
                    + ":location_ordinal_ASC:TOTAL1_unary_then_full_gateway_road_seal"
                    + ":accepted_RouteSeal_profiled_by_shared_pure_PrimaryTraderRoadProfilePlanner"
                    + "_seam_with_MAIN_hard_grade_before_gateway_candidate_ACCEPT"
                    + ":unprofileable_gateway=candidate_local_REJECT_without_routing_revision"
                    + "_nogood_or_fleet_replan:UNKNOWN_unchanged"
                    + ":receipt_bound_to_zone_ordinal_template_hash_anchor_gateway_road"
                    + "_and_routing_revision"
                    + ":receipt_evidence_publishes_placement_gateway_certificate"
                    + "_and_outpost_selection_without_second_unary_search"
                    + ":accepted_revision_stamped:monotone_rejects_retained"
                    + ":candidate_local_stub_REJECT_not_global_nogood:UNKNOWN_not_cached_or_learned"
                    + ":exact_cache_FIFO_entries_2048",
            "lazy_c3_work=v2:cumulative_search_states_max_30000000"
                    + ":cumulative_exact_unary_calls_max_1024"
                    + ":cumulative_support_work_max_50000000"
                    + ":cumulative_scan_work_max_50000000"
                    + ":cumulative_conflict_work_max_50000000"
                    + ":cumulative_rank_work_max_20000000"
                    + ":guard_exhaustion_typed_UNKNOWN"
                    + ":no_phase_or_target_progress:refused_charge_no_counter_mutation"
                    + "_and_no_new_cache_nogood_cut_or_page"
                    + ":search_physical_exact_stage_counts_sum_to_exact_calls"
                    + ":coverage_distance_checks_exact:support_cache_FIFO_entries_4096",
            "lazy_c3_route_constraints=v1"
                    + ":learn_on_complete_disconnected_only:exact_anchor_pair_nogood"
                    + ":optional_primitive_canonical_point_key_reachability_cut"
                    + ":pair_cap_128:cut_cap_128:cut_modeled_bytes_max_8388608"
                    + ":dedupe_before_cap:immutable_atomic_replacement"
                    + ":oversize_cut_not_retained:oversize_bypass_diagnostic_increment"
                    + ":novel_pair_committed_independently"
                    + ":work_limit_or_authority_error_learns_nothing",
            "lazy_c3_session=v3"
                    + ":prepareV8_to_LazyReady_PRIMARY_COARSE_READY_to_BoundLazyObjective"
                    + ":preparation_exactly_one_continuation"
                    + ":preparation_and_continuation_AutoCloseable"
                    + ":certified_site_workspace_owned_and_released_exactly_once"
                    + ":selection_bound_to_constraint_and_routing_revisions"
                    + ":earlier_fleet_change_restarts_root_with_cumulative_caches_pages_and_budgets"
                    + ":routing_revision_invalidates_selection_without_progress"
                    + ":late_materializer_reject_learns_exact_selected_candidate"
                    + "_and_activates_only_its_owner"
                    + ":lazy_density_frozen_to_persisted_capacity_target"
                    + ":UNKNOWN_timeout_work_limit_revision_change_or_exhaustion_never_changes_target"
                    + ":current_v8_call_graph_excludes_OrdinaryReady_prepareV7_dense"
                    + "_reference_and_FineCSP",
            "local_halo=v2:spatial_clearance_blocks_384:hydrology_seal_blocks_0",
            "built_core_fill=v1:surface_water_only:requires_built_core_and_dry_core"
                    + ":future_reservation_forbidden"
                    + ":generator_native_density:foundation_protected_slab_blocks_32"
                    + ":no_posthoc_water_writes",
            "native_site_selection=v2:current_C3_only:planning_ocean_evidence"
                    + "=shared_native_delegation_gate_at_surface_quart"
                    + ":gate_input=float_cast_then_Climate.quantizeCoord_of_continentalness_density"
                    + ":delegate_when_strictly_less_than_quantized_negative_0.19"
                    + ":planning_evaluates_continentalness_only"
                    + ":no_live_BiomeSource_lookup:C0_C1_C2_unchanged",
            "local_surface_hydrology=v4:exact_envelope_only"
                    + ":pure_transition_is_transition_without_built_core_dry_core_future_reservation"
                    + "_local_bridge_channel_abutment"
                    + ":pure_transition_native_water_and_ocean_allowed"
                    + ":surface_lava_reject_all:other_ocean_reject"
                    + ":surface_water_reject_requires_dry_without_engineered_built_core"
                    + ":requires_dry_is_dry_core_or_abutment"
                    + ":local_bridge_channel_fail_closed"
                    + ":outside_ocean_and_large_water_allowed:no_component_walk_in_final_seal",
            "ocean_policy=v2:unchanged_native_distribution"
                    + ":no_regional_route_crossing"
                    + ":pure_transition_generator_native_density_shore_blend_allowed"
                    + ":no_ocean_in_built_core_dry_core_future_reservation_abutment"
                    + ":no_posthoc_fill",
            "native_terrain=unchanged_outside_exact_construction_masks",
            "district_relief=independent_native_medians_connector_delta_max_10",
            "road_geometry=v3:preserved_horizontal_plus_integer_half_block_profile"
                    + ":primary_trader_profile_authority"
                    + "=shared_pure_PrimaryTraderRoadProfilePlanner_MAIN_hard_grade"
                    + "_for_search_and_materialization"
                    + ":primary_trader_gateway_width_5_dense_halfY_profile"
                    + ":emitted_cardinal_strip_exactly_equals_persisted_gateway_road_envelope"
                    + ":no_endcaps_bulges_or_sidewalks"
                    + ":terrain_target_from_dense_halfY"
                    + ":DRY_mask_city_influence_and_foreign_structure_protection"
                    + "_base_geometry=same_exact_persisted_gateway_road_envelope"
                    + ":endpoint_landing_blocks=8"
                    + ":landings_only_at_whole_gateway_road_first_and_last_endpoints"
                    + ":no_internal_control_point_landings:chunk_index_emission",
            "road_materials=minecraft_namespace_only:full_blocks:bottom_slabs_dry",
            "road_safety=zero_block_entities_tickers_scheduled_ticks_external_states",
            "urban_tree_suppression_percent=70",
            "vegetation=start_vanilla_sparse_burnt_patch_snow_sparse_radioactive_dead",
            "underground=vanilla_carvers_geodes_monster_rooms_ores",
            "vehicle_partner_facing=same", "poi_paths=shared_branching_bounded",
            "foreign_structure_preplan=confirmed_preplan_only:frozen_provider_definitions"
                    + ":complete_or_fail:nature_only_detached_generator"
                    + ":no_interim_city_masks:legacy_adapter_unbound_excluded",
            "foreign_structure_protection=exact_rotated_bounds"
                    + ":min_gap_blocks_100:exact_irregular_local_envelopes",
            "external_connector_authority=exact_version_bound_entrance_and_outward"
                    + ":no_direction_inference:unsupported_no_entrance_audited",
            "connector_replay=preplan_inventory_protection_and_provider_fingerprints_match_before_final",
            "atomic_plan=all_locations_routes_connectors:replay_payload_v1_required_before_final_persistence"
                    + ":identity=generator8_city_layout8:complete_settlement_plan"
                    + ":exact_terrain_regions:complete_cell_surface_heights"
                    + ":materialization_binding_hash_required:city_spec_hash_required"
                    + ":complete_build_metadata_hash_required:canonical_payload_hash_required"
                    + ":five_primary_outpost_final_specs_bind_TOTAL0_TOTAL1_ids_UUID_zone_anchor_rotation_bounds_envelopes_gateways_dense_road_template_catalog_and_exact_receipts"
                    + ":sealed_RegionalSettlementPlan.Location_and_LocalLayoutEvidence_bound_before_first_build"
                    + ":globally_unique_UUIDs=city_settlement_trader"
                    + ":current_v8_restore=payload_required_planner_free");
    /**
     * Literal paired with BLUEPRINT_ID in isSupportedBlueprint. Nothing in this class derives it
     * from SETTINGS_CONTRACT, so editing the contract text leaves this value unchanged, and
     * blueprints are still matched against this literal.
     */
    public static final String SETTINGS_HASH =
            "8c7d6432e631859846f494c4504baa21b5f347bff0972c8200d4809c5cc1868f";

    /**
     * Accepts a stored blueprint only when its id and hash belong to the same one of the six
     * generations. Because && binds tighter than ||, each id check is paired with its own hash:
     * BLUEPRINT_ID together with LEGACY_C2_SETTINGS_HASH matches no clause and returns false.
     */
    public static boolean isSupportedBlueprint(String blueprintId, String settingsHash) {
        // Each comparison is constant.equals(argument), so a null blueprintId or settingsHash
        // makes every clause false and the method returns false instead of throwing.
        return BLUEPRINT_ID.equals(blueprintId) && SETTINGS_HASH.equals(settingsHash)
                || LEGACY_C3_LAZY_BLUEPRINT_ID.equals(blueprintId)
                && LEGACY_C3_LAZY_SETTINGS_HASH.equals(settingsHash)
                || LEGACY_C3_BLUEPRINT_ID.equals(blueprintId)
                && LEGACY_C3_SETTINGS_HASH.equals(settingsHash)
                || LEGACY_C2_BLUEPRINT_ID.equals(blueprintId)
                && LEGACY_C2_SETTINGS_HASH.equals(settingsHash)
                || LEGACY_C1_BLUEPRINT_ID.equals(blueprintId)
                && LEGACY_C1_SETTINGS_HASH.equals(settingsHash)
                || LEGACY_C0_BLUEPRINT_ID.equals(blueprintId)
                && LEGACY_C0_SETTINGS_HASH.equals(settingsHash);
    }

    /**
     * Accepts a (generator, terrain profile, city layout) triple only when all three match one
     * generation: (8,6,8), (7,6,8), (6,6,8), (5,5,5), (4,4,4) or (3,3,3). Mixed triples fail. For
     * example, (8,5,5) matches no clause even though each number belongs to some generation.
     */
    public static boolean isSupportedVersionVector(
            int generatorVersion, int terrainVersion, int cityLayoutVersion) {
        // Land/water, dynamic network, zone and other versions are not part of this vector.
        // Records that differ only in those values still pass.
        return generatorVersion == GENERATOR_VERSION
                && terrainVersion == TERRAIN_PROFILE_VERSION
                && cityLayoutVersion == CITY_LAYOUT_VERSION
                || generatorVersion == LEGACY_C3_LAZY_GENERATOR_VERSION
                && terrainVersion == LEGACY_C3_LAZY_TERRAIN_PROFILE_VERSION
                && cityLayoutVersion == LEGACY_C3_LAZY_CITY_LAYOUT_VERSION
                || generatorVersion == LEGACY_C3_GENERATOR_VERSION
                && terrainVersion == LEGACY_C3_TERRAIN_PROFILE_VERSION
                && cityLayoutVersion == LEGACY_C3_CITY_LAYOUT_VERSION
                || generatorVersion == LEGACY_C2_GENERATOR_VERSION
                && terrainVersion == LEGACY_C2_TERRAIN_PROFILE_VERSION
                && cityLayoutVersion == LEGACY_C2_CITY_LAYOUT_VERSION
                || generatorVersion == LEGACY_C1_GENERATOR_VERSION
                && terrainVersion == LEGACY_C1_TERRAIN_PROFILE_VERSION
                && cityLayoutVersion == LEGACY_C1_CITY_LAYOUT_VERSION
                || generatorVersion == LEGACY_C0_GENERATOR_VERSION
                && terrainVersion == LEGACY_C0_TERRAIN_PROFILE_VERSION
                && cityLayoutVersion == LEGACY_C0_CITY_LAYOUT_VERSION;
    }

    /**
     * Tests membership in an explicit list rather than generatorVersion >= 4. Known versions 4 to
     * 8 return true and C0's 3 returns false. Any unlisted number, including 9, also returns false
     * until it is added here.
     */
    public static boolean usesC1OrNewerFeatures(int generatorVersion) {
        return generatorVersion == LEGACY_C1_GENERATOR_VERSION
                || generatorVersion == LEGACY_C2_GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_LAZY_GENERATOR_VERSION
                || generatorVersion == GENERATOR_VERSION;
    }

    /**
     * True for C2, C3, lazy C3 and current (5, 6, 7, 8). C0 and C1 (3 and 4) return false, as does
     * any unlisted number.
     */
    public static boolean usesNativeTerrainPlanning(int generatorVersion) {
        return generatorVersion == GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_LAZY_GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_GENERATOR_VERSION
                || generatorVersion == LEGACY_C2_GENERATOR_VERSION;
    }

    /**
     * Only version 8 qualifies; every legacy number returns false. Over the six known versions
     * this is exactly the opposite of isFrozenDecodeOnlyVersion.
     */
    public static boolean isCurrentPlanningVersion(int generatorVersion) {
        return generatorVersion == GENERATOR_VERSION;
    }

    /**
     * True for 6, 7 and 8, the three generations whose city layout version is 8. C2 and older
     * return false.
     */
    public static boolean usesC3GenerationContracts(int generatorVersion) {
        return generatorVersion == LEGACY_C3_GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_LAZY_GENERATOR_VERSION
                || generatorVersion == GENERATOR_VERSION;
    }

    /** Alle Legacy-Stufen, die nur noch dekodiert werden. */
    public static boolean isFrozenDecodeOnlyVersion(int generatorVersion) {
        // Lists 3, 4, 5, 6 and 7, so each known version is either here or in
        // isCurrentPlanningVersion, never both. A number in neither set, such as 9, gets false
        // from both methods.
        return generatorVersion == LEGACY_C0_GENERATOR_VERSION
                || generatorVersion == LEGACY_C1_GENERATOR_VERSION
                || generatorVersion == LEGACY_C2_GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_GENERATOR_VERSION
                || generatorVersion == LEGACY_C3_LAZY_GENERATOR_VERSION;
    }

    /**
     * Private constructor: the class holds only static constants and predicates, so it cannot be
     * instantiated from outside.
     */
    private CityWorldV3Versions() {
    }
}
