/*
 * Defines the TOOL and NOTICE block-state properties with their enums. Each constant serializes as
 * its lower-case name, for example CRANE_WORK as crane_work.
 */
package com.ixnovik.cities.leisure.construction;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** The block-state properties of the crane-site blocks: which tool lies there, which notice hangs. */
public final class KranProperties {
    private KranProperties() {
    }

    public static final EnumProperty<ToolKind> TOOL = EnumProperty.create("tool", ToolKind.class);
    /**
     * FenceNoticeBlock adds this property and defaults it to NO_ENTRY.
     */
    public static final EnumProperty<NoticeKind> NOTICE = EnumProperty.create("notice", NoticeKind.class);

    /** A hand tool left lying on the site. */
    public enum ToolKind implements StringRepresentable {
        SHOVEL, PICKAXE, SLEDGEHAMMER, SPIRIT_LEVEL, TROWEL;

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps these names the same under every system locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The wording of a site notice. */
    public enum NoticeKind implements StringRepresentable {
        /**
         * The serialized names are stored in block states, so renaming a constant stops saved
         * states of that kind from matching.
         */
        NO_ENTRY, HARD_HAT, DANGER, CRANE_WORK, SITE_OFFICE;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
