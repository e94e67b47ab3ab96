/*
 * Builds one shared game-test environment and several TestData variants that differ in structure
 * and tick limit, then registers each runtime game test under a DtcSettlements id. Scenario-driven
 * classes get one test per enum constant, with the constant's id appended to the name. Tests that
 * load real structures, vending, loot interaction and vehicle grouping are registered only when
 * the system property dtc.runMissionPropertyResetGameTest is true. Every registered id must be
 * unique, which the concatenated scenario and vehicle names rely on.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.neofab.neoforge.event.RegisterGameTestsEvent;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.loot.LootNodeInteractionMutationGameTestInstance;
import de.quavero.settlements.runtime.loot.LootNodeSessionGameTestInstance;
import de.quavero.settlements.runtime.loot.PhaseFiveFieldLootGameTestInstance;
import de.quavero.settlements.runtime.vending.VendingMenuE2eGameTestInstance;
import de.quavero.settlements.runtime.vending.VendingTransactionGameTestInstance;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;

/** Registers the runtime game tests. */
public final class RuntimeGameTests {
	/**
	 * Only the static register method is used, so no instances are made.
	 */
	private RuntimeGameTests() {
	}

	public static void register(RegisterGameTestsEvent event) {
		// An AllOf with no entries is shared by every TestData below, so all tests run under the
		// same environment.
		var environment = event.registerEnvironment(
				DtcSettlements.id("runtime"), new TestEnvironmentDefinition.AllOf());
		// The arguments are the environment, the vanilla "empty" structure, a 20-tick limit, 0
		// setup ticks and a required flag; tests that need more time get their own TestData with a
		// larger limit.
		var data = new TestData<>(environment,
				Identifier.withDefaultNamespace("empty"), 20, 0, true);
		event.registerTest(DtcSettlements.id("runtime_load_smoke"),
				new FunctionGameTestInstance(BuiltinTestFunctions.ALWAYS_PASS, data));
		event.registerTest(DtcSettlements.id("runtime_assets_and_planner"),
				new RuntimeAssertionsGameTestInstance(data));
		// Macro biome scenarios get 100 ticks instead of the shared 20.
		var macroBiomeData = new TestData<>(environment,
				Identifier.withDefaultNamespace("empty"), 100, 0, true);
		// Adding a Scenario constant registers another test automatically, named
		// "macro_biome_source_" plus its id.
		for (MacroBiomeSourceBootstrapGameTestInstance.Scenario scenario
				: MacroBiomeSourceBootstrapGameTestInstance.Scenario.values()) {
			event.registerTest(DtcSettlements.id("macro_biome_source_" + scenario.id()),
					new MacroBiomeSourceBootstrapGameTestInstance(macroBiomeData, scenario));
		}
		event.registerTest(DtcSettlements.id("shop_door_state_shape_and_halves"),
				new ShopDoorGameTestInstance(data));
		event.registerTest(DtcSettlements.id("boarded_door_damage_holes_and_repair"),
				new BoardedDoorGameTestInstance(data));
		event.registerTest(DtcSettlements.id("special_door_atomic_shape_and_transform"),
				new SpecialDoorGameTestInstance(data));
		// Road network scenarios get 240 ticks, registered per constant like the macro biome ones.
		var roadNetworkData = new TestData<>(environment,
				Identifier.withDefaultNamespace("empty"), 240, 0, true);
		for (RoadNetworkScenarioGameTestInstance.Scenario scenario
				: RoadNetworkScenarioGameTestInstance.Scenario.values()) {
			event.registerTest(DtcSettlements.id("road_network_" + scenario.id()),
					new RoadNetworkScenarioGameTestInstance(roadNetworkData, scenario));
		}
		// Uses the shared 20-tick data; its whole scenario runs inside one succeedIf call.
		event.registerTest(DtcSettlements.id("mission_sleeper_spawn"),
				new MissionSleeperGameTestInstance(data));
		event.registerTest(DtcSettlements.id("loot_session_persistence_and_multiplayer"),
				new LootNodeSessionGameTestInstance(data));
		event.registerTest(DtcSettlements.id("phase_five_field_loot_chunk_marker"),
				new PhaseFiveFieldLootGameTestInstance(data));
		// The 10000-node loot test gets the longest limit, 260 ticks.
		var lootScaleData = new TestData<>(environment,
				Identifier.withDefaultNamespace("empty"), 260, 0, true);
		event.registerTest(DtcSettlements.id("loot_node_10000_performance"),
				new LootNodeScaleGameTestInstance(lootScaleData));
		// The following tests are registered only when the system property is set.
		if (Boolean.getBoolean("dtc.runMissionPropertyResetGameTest")) {
			// This test loads the haus2 building structure rather than the empty one.
			var resetData = new TestData<>(environment,
					DtcSettlements.id("building/haus2/part_0"), 240, 0, true);
			event.registerTest(DtcSettlements.id("mission_property_reset_and_loot_reroll"),
					new MissionPropertyResetGameTestInstance(resetData));
			var vendingData = new TestData<>(environment,
					Identifier.withDefaultNamespace("empty"), 40, 0, true);
			event.registerTest(DtcSettlements.id("paid_vending_atomic_exact_one"),
					new VendingTransactionGameTestInstance(vendingData));
			var vendingMenuE2eData = new TestData<>(environment,
					Identifier.withDefaultNamespace("empty"), 100, 0, true);
			event.registerTest(DtcSettlements.id("paid_vending_menu_e2e"),
					new VendingMenuE2eGameTestInstance(vendingMenuE2eData));
			var lootInteractionData = new TestData<>(environment,
					Identifier.withDefaultNamespace("empty"), 120, 0, true);
			event.registerTest(DtcSettlements.id("loot_interaction_and_mutation_security"),
					new LootNodeInteractionMutationGameTestInstance(lootInteractionData));
			// Vehicle tests load the straight road structure with a 60-tick limit.
			var vehicleData = new TestData<>(environment,
					DtcSettlements.id("road/road_straight/part_0"), 60, 0, true);
			var vehicles = List.of(
					new VehicleGroupingGameTestInstance.VehicleFixture(
							"black_pickup", "doomsday_decoration:black_jeep_1",
							"doomsday_decoration:blackpickuptruck"),
					new VehicleGroupingGameTestInstance.VehicleFixture(
							"discarded_black_pickup", "doomsday_decoration:discardblackjeep_1",
							"doomsday_decoration:discardblackpickuptruck"),
					new VehicleGroupingGameTestInstance.VehicleFixture(
							"grey_jeep", "doomsday_decoration:grey_jeep_1",
							"doomsday_decoration:grey_jeep_2"));
			// One test per vehicle, quarter turn and mirroring.
			for (var vehicle : vehicles) {
				// Three fixtures times four rotations times two mirror states register 24 tests,
				// named "vehicle_group_", groupId, "_r" and the rotation, then "_mirror" or
				// "_plain".
				for (int rotation = 0; rotation < 4; rotation++) {
					for (boolean mirrored : new boolean[] { false, true }) {
						String name = "vehicle_group_" + vehicle.groupId()
								+ "_r" + rotation + (mirrored ? "_mirror" : "_plain");
						event.registerTest(DtcSettlements.id(name),
								new VehicleGroupingGameTestInstance(vehicleData, vehicle, rotation, mirrored));
					}
				}
			}
		}
	}
}
