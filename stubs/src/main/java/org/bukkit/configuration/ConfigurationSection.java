// Stands in for Paper's ConfigurationSection: YAML values read by dotted paths.
package org.bukkit.configuration;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.Yaml;

public final class ConfigurationSection
{
    private final Map<?, ?> values;

    public ConfigurationSection(@NotNull Map<?, ?> values)
    {
        this.values = values;
    }

    /** The file's values, or none when there is no file. */
    @NotNull
    public static ConfigurationSection load(@NotNull File file)
    {
        if (!file.isFile())
        {
            return new ConfigurationSection(Map.of());
        }

        try (Reader reader = Files.newBufferedReader(file.toPath()))
        {
            Object loaded = new Yaml().load(reader);
            return new ConfigurationSection(loaded instanceof Map<?, ?> map ? map : Map.of());
        }
        catch (IOException exception)
        {
            throw new UncheckedIOException(exception);
        }
    }

    private Object get(@NotNull String path)
    {
        Object current = values;

        for (String part : path.split("\\."))
        {
            if (!(current instanceof Map<?, ?> map))
            {
                return null;
            }

            current = map.get(part);
        }

        return current;
    }

    public boolean getBoolean(@NotNull String path, boolean fallback)
    {
        return get(path) instanceof Boolean value ? value : fallback;
    }

    public double getDouble(@NotNull String path, double fallback)
    {
        return get(path) instanceof Number value ? value.doubleValue() : fallback;
    }

    public int getInt(@NotNull String path, int fallback)
    {
        return get(path) instanceof Number value ? value.intValue() : fallback;
    }

    public long getLong(@NotNull String path, long fallback)
    {
        return get(path) instanceof Number value ? value.longValue() : fallback;
    }

    @NotNull
    public List<String> getStringList(@NotNull String path)
    {
        // Every element becomes text through String.valueOf, including nested maps and null;
        // Bukkit keeps only strings and primitive wrappers.
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    public ConfigurationSection getConfigurationSection(@NotNull String path)
    {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }
}
