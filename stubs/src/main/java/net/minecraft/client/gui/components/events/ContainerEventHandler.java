// Stand-in for the game's class (see README: stubs/): a listener that holds child listeners, keeps the focused one
// and hands input to its children.
package net.minecraft.client.gui.components.events;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.jspecify.annotations.Nullable;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    @Nullable GuiEventListener getFocused();

    void setFocused(@Nullable GuiEventListener focused);

    boolean isDragging();

    void setDragging(boolean dragging);

    default Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child.isMouseOver(mouseX, mouseY)) return Optional.of(child);
        }
        return Optional.empty();
    }

    @Override
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : children()) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == MouseButtonInfo.PRIMARY) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == MouseButtonInfo.PRIMARY && isDragging()) {
            setDragging(false);
            if (getFocused() != null) return getFocused().mouseReleased(event);
        }
        return false;
    }

    @Override
    default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return getFocused() != null && isDragging() && event.button() == MouseButtonInfo.PRIMARY
                && getFocused().mouseDragged(event, dragX, dragY);
    }

    @Override
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return getChildAt(mouseX, mouseY)
                .filter(child -> child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)).isPresent();
    }

    @Override
    default boolean keyPressed(KeyEvent event) {
        return getFocused() != null && getFocused().keyPressed(event);
    }

    @Override
    default void setFocused(boolean focused) {
    }

    @Override
    default boolean isFocused() {
        return getFocused() != null;
    }

    /**
     * Tab moves through the children in order (backwards with shift); an arrow picks the nearest
     * widget lying in its direction. Null when nothing further can take focus.
     */
    @Override
    default @Nullable ComponentPath nextFocusPath(FocusNavigationEvent event) {
        GuiEventListener focused = getFocused();
        if (focused != null) {
            ComponentPath inner = focused.nextFocusPath(event);
            if (inner != null) return ComponentPath.path(this, inner);
        }
        List<GuiEventListener> candidates = new ArrayList<>(children());
        if (event instanceof FocusNavigationEvent.TabNavigation tab) {
            int start = focused == null ? (tab.forward() ? -1 : candidates.size()) : candidates.indexOf(focused);
            // Children are tried in list order; the game first sorts them by their tab order
            // group.
            for (int i = start + (tab.forward() ? 1 : -1); i >= 0 && i < candidates.size(); i += tab.forward() ? 1 : -1) {
                ComponentPath path = candidates.get(i).nextFocusPath(event);
                if (path != null) return ComponentPath.path(this, path);
            }
            return null;
        }
        if (event instanceof FocusNavigationEvent.ArrowNavigation arrow) {
            // With no focused widget, the first child in list order that accepts focus wins; the
            // game searches from the container's own bounds in the arrow's direction instead.
            if (!(focused instanceof AbstractWidget from)) {
                for (GuiEventListener child : candidates) {
                    ComponentPath path = child.nextFocusPath(event);
                    if (path != null) return ComponentPath.path(this, path);
                }
                return null;
            }
            ScreenDirection direction = arrow.direction();
            double fromX = from.getX() + from.getWidth() / 2.0, fromY = from.getY() + from.getHeight() / 2.0;
            // Candidates are ranked by straight-line distance between centres, with only the sign
            // of the offset checked against the direction; the game compares rectangle edges along
            // the axis, so the widget picked can differ.
            return candidates.stream()
                    .filter(child -> child != from && child instanceof AbstractWidget)
                    .map(AbstractWidget.class::cast)
                    .filter(widget -> {
                        double dx = widget.getX() + widget.getWidth() / 2.0 - fromX;
                        double dy = widget.getY() + widget.getHeight() / 2.0 - fromY;
                        return switch (direction) {
                            case UP -> dy < 0;
                            case DOWN -> dy > 0;
                            case LEFT -> dx < 0;
                            case RIGHT -> dx > 0;
                        };
                    })
                    .sorted(Comparator.comparingDouble(widget -> Math.hypot(
                            widget.getX() + widget.getWidth() / 2.0 - fromX, widget.getY() + widget.getHeight() / 2.0 - fromY)))
                    .map(widget -> widget.nextFocusPath(event))
                    .filter(path -> path != null)
                    .findFirst()
                    .map(path -> ComponentPath.path(this, path))
                    .orElse(null);
        }
        return null;
    }
}
