// Stand-in for Forge's ForgeConfigSpec: typed values with defaults, ranges and comments, kept in a
// TOML file (night-config). A value read before its file is loaded throws IllegalStateException; a
// value missing or out of range in the file is put back to its default and the file rewritten.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final List<String[]> sectionComments; // path, comment
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, List<String[]> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() { return config != null; }

    /** The defined values by their dotted paths. */
    public com.electronwill.nightconfig.core.UnmodifiableConfig getSpec() {
        com.electronwill.nightconfig.core.Config spec = com.electronwill.nightconfig.core.Config.inMemory();
        for (ConfigValue<?> v : values) spec.set(v.path, v);
        return spec;
    }

    /** Reads the file (made with the defaults when missing), corrects it, and writes it back. */
    public void load(Path file) {
        file.getParent().toFile().mkdirs();
        CommentedFileConfig c = CommentedFileConfig.builder(file).sync().preserveInsertionOrder()
                .writingMode(WritingMode.REPLACE).build();
        c.load();
        for (String[] s : sectionComments) c.setComment(s[0], s[1]);
        for (ConfigValue<?> v : values) v.correct(c);
        c.save();
        config = c;
    }

    /** Forgets the file, as Forge does when the server stops. */
    public void unload() {
        if (config != null) config.close();
        config = null;
    }

    /**
     * Does nothing before a load in this stub, while Forge's spec throws when it has no config to
     * save.
     */
    public void save() {
        if (config != null) config.save();
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> valid;
        private final Function<Object, T> convert;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> valid, Function<Object, T> convert) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.valid = valid;
            this.convert = convert;
        }

        public List<String> getPath() { return path; }

        public T getDefault() { return defaultValue; }

        public T get() {
            if (spec == null || spec.config == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            // Reads the file's current value on every call in this stub, while Forge caches the
            // value until the config is reloaded.
            Object raw = spec.config.get(path);
            return raw == null ? defaultValue : convert.apply(raw);
        }

        public void set(T value) {
            if (spec == null || spec.config == null) throw new IllegalStateException("Cannot set config value before config is loaded.");
            spec.config.set(path, value);
        }

        public void save() { spec.save(); }

        void correct(CommentedFileConfig c) {
            Object raw = c.get(path);
            // An out-of-range number goes back to the default in this stub, while Forge clamps it
            // to the nearest bound of the range.
            if (raw == null || !valid.test(raw)) c.set(path, defaultValue);
            if (comment != null) c.setComment(path, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def, String comment, int min, int max) {
            super(path, def, comment, o -> o instanceof Number n && n.doubleValue() == n.longValue()
                    && n.longValue() >= min && n.longValue() <= max, o -> ((Number) o).intValue());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def, String comment, double min, double max) {
            super(path, def, comment, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    o -> ((Number) o).doubleValue());
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def, String comment) {
            super(path, def, comment, o -> o instanceof Boolean, o -> (Boolean) o);
        }
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String[]> sectionComments = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = " " + String.join("\n ", lines);
            return this;
        }

        public Builder push(String name) {
            current.add(name);
            if (comment != null) sectionComments.add(new String[]{String.join(".", current), comment});
            comment = null;
            return this;
        }

        public Builder pop() {
            // Popping with no section pushed throws IndexOutOfBoundsException here, while Forge
            // rejects it with IllegalArgumentException.
            current.remove(current.size() - 1);
            return this;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(current);
            p.addAll(Arrays.asList(name.split("\\.")));
            return p;
        }

        private String takeComment(String extra) {
            String c = comment;
            comment = null;
            return extra == null ? c : c == null ? " " + extra : c + "\n " + extra;
        }

        private <V extends ConfigValue<?>> V add(V v) {
            values.add(v);
            return v;
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue instanceof List ? List.class : defaultValue.getClass();
            return add(new ConfigValue<>(path(name), defaultValue, takeComment(null), type::isInstance, o -> (T) o));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, takeComment(null)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            // Always writes the range as "min ~ max" here, while Forge writes "> min" or "< max"
            // when the other bound is the int limit.
            return add(new IntValue(path(name), defaultValue, takeComment("Range: " + min + " ~ " + max), min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, takeComment("Range: " + min + " ~ " + max), min, max));
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(values, sectionComments); }
    }
}
