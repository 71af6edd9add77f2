package net.minecraft;

/**
 * Stand-in for Minecraft's ItemStack (class_1799): an item, a count and an optional custom name.
 */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1792.byId("minecraft:air"), 0);

    private final class_1792 item;
    private final int count;
    private class_2561 customName;

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() {
        return count <= 0 || item.id().path().equals("air");
    }

    public class_1799 method_7972() {
        class_1799 copy = new class_1799(item, count);
        copy.customName = customName;
        return copy;
    }

    /**
     * Minecraft gives the item's translatable name here; this stub builds an English name from the
     * item id instead.
     */
    public class_2561 method_7964() {
        return customName != null ? customName : class_2561.method_43470(item.defaultName());
    }

    public class_1792 method_7909() {
        return item;
    }

    public int method_7947() {
        return count;
    }

    public class_2561 method_65130() {
        return customName;
    }

    public void setCustomName(class_2561 name) {
        this.customName = name;
    }
}
