/*
 * Holds static weather constants and helpers: a table of limits, the list of selectable forecast
 * model entries, a default model id read from that list, and random request ids. The class has
 * only static members, so callers use it without creating an instance.
 */
package app.weather;

import app.actions.MoshiAddress;

import java.util.UUID;

public abstract class IdGenerator {
    /**
     * Twelve values, kept in strictly ascending order.
     */
    public static final double[] beaufortLimits = {
            0.3D, 1.6D, 3.4D, 5.5D, 8.0D, 10.8D, 13.9D,
            17.2D, 20.8D, 24.5D, 28.5D, 32.7D
    };
    /**
     * Eleven entries. Each takes an id, a short name, a description, and a fourth string that is
     * empty for the first three entries and a lower-case code for the rest. Array order matters
     * because defaultModelId reads index 1.
     */
    public static final MoshiAddress[] models = new MoshiAddress[]{
            new MoshiAddress(
                    "auto",
                    "Автоматически",
                    "MET Norway; при недоступности — Open-Meteo Best Match",
                    ""
            ),
            new MoshiAddress(
                    "met_norway",
                    "MET Norway",
                    "Прямой глобальный прогноз MET Norway",
                    ""
            ),
            new MoshiAddress(
                    "open_meteo_best",
                    "Open-Meteo Best Match",
                    "Автоматический выбор наиболее подходящей модели",
                    ""
            ),
            new MoshiAddress(
                    "ecmwf_ifs",
                    "ECMWF IFS",
                    "Глобальная модель ECMWF IFS 0.25°",
                    "ecmwf_ifs025"
            ),
            new MoshiAddress(
                    "noaa_gfs",
                    "NOAA GFS",
                    "Глобальная модель NOAA GFS",
                    "gfs_seamless"
            ),
            new MoshiAddress(
                    "dwd_icon",
                    "DWD ICON",
                    "Глобальная модель ICON метеослужбы Германии",
                    "icon_seamless"
            ),
            new MoshiAddress(
                    "jma",
                    "JMA",
                    "Модели Японского метеорологического агентства",
                    "jma_seamless"
            ),
            new MoshiAddress(
                    "kma",
                    "KMA",
                    "Модели метеослужбы Республики Корея",
                    "kma_seamless"
            ),
            new MoshiAddress(
                    "gem",
                    "GEM",
                    "Глобальная модель метеослужбы Канады",
                    "gem_seamless"
            ),
            new MoshiAddress(
                    "cma",
                    "CMA GRAPES",
                    "Глобальная модель метеослужбы Китая",
                    "cma_grapes_global"
            ),
            new MoshiAddress(
                    "bom",
                    "BOM ACCESS-G",
                    "Глобальная модель метеослужбы Австралии",
                    "bom_access_global"
            )
    };

    /**
     * Reads the primary field of entry 1 and maps it: "auto" or "met_norway" become
     * "open_meteo_best", and any other value is returned unchanged. Reordering the array therefore
     * changes the default.
     */
    public static String defaultModelId() {
        String modelId = models[1].primary;
        return "auto".equals(modelId)
                || "met_norway".equals(modelId)
                ? "open_meteo_best"
                : modelId;
    }

    /** A new random id for one forecast request. */
    public static String newRequestId() {
        // UUID.randomUUID gives a random version-4 UUID, and toString renders it in its
        // 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }
}
