/*
 * Embeds a fixed JSON document as one public string constant. Its root object has a location array
 * of six city entries. Each entry is marked demo and carries a server object that holds at least
 * id, name, path, latitude, longitude, e_time_zone, season_map and e_digest. Four entries give a
 * landscape id next to the server object. The other two give no landscape key and instead list
 * landscapes inside the server object. Every scalar value is written as a JSON string, including
 * numbers and the demo flag, so whatever reads the document has to convert them itself.
 */
package yo.lib.mp.model.location;

/**
 * The class holds nothing but this constant. The concatenated literals form a compile-time
 * constant, which Java inlines into every class that reads the field, so those classes must be
 * recompiled after any edit to the text.
 */
public final class DefaultLocationsKt {
    /**
     * Entries differ in their keys: Tokyo and Los Angeles use icao where the other four use
     * icao_id, only Innsbruck sets currentProviderId and forecastProviderId, and only New York and
     * London carry p, elevation, country_name and a landscapes object. In that object the l array
     * lists six and ten items, each with id, name and geoname_id, and only some with v.
     * e_time_zone values appear as 2:00, -5:00 and 01:00. Each season_map joins number.number:word
     * pairs with slashes in ascending order, and Tokyo's
     * 02.20:spring/03.20:summer/12.05:autumn/12.20:naked has four pairs. Tabs, blank lines and
     * uneven indentation are plain JSON whitespace.
     */
    public final static String DEFAULT_LOCATION_INFOS_NODE_STRING = "{\n" +
            "\t\t\"location\" :[\n" +
            "\t\t{\n" +
                    "         \"landscape\": \"com.yowindow.town\",\n" +
            "\t\t  \"demo\": \"true\",\n" +
            "         \"server\": {\n" +
                    "             \"id\": \"gn:3067696\",\n" +
                    "             \"name\": \"Prague\",\n" +
                    "             \"path\": \"3077311/3067695/3067696\",\n" +
                    "             \"latitude\": \"50.09\",\n" +
                    "             \"longitude\": \"14.42\",\n" +
                    "             \"e_time_zone\": \"2:00\",\n" +
                    "             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n" +
                    "             \"icao_id\": \"LKKB\",\n" +
                    "             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n" +
                    "            }\n" +
            "        },\n" +
            "        {\n" +
            "\t\t     \"demo\": \"true\",\n" +
            "            \"server\": {\n" +
            "\"icao_distance\": \"1.82548\",\n" +
            "\"id\": \"5128581\",\n" +
            "\"latitude\": \"40.71\",\n" +
            "\"longitude\": \"-74.01\",\n" +
            "\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n" +
            "\"p\": \"8175133\",\n" +
            "\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n" +
            "\"elevation\": \"57\",\n" +
            "\"e_time_zone\": \"-5:00\",\n" +
            "\"path\": \"6252001/5128638/5128581\",\n" +
            "\"landscapes\": {\n" +
            "\"l\": [\n" +
            "{\n" +
            "\"id\": \"640\",\n" +
            "\"name\": \"Empire State Building\",\n" +
            "\"v\": \"9\",\n" +
            "\"geoname_id\": \"5128581\"\n" +
            "},\n" +
            "{\n" +
            "\"id\": \"150\",\n" +
            "\"name\": \"Liberty Statue\",\n" +
            "\"geoname_id\": \"5128581\"\n" +
            "},\n" +
            "{\n" +
            "\"id\": \"203\",\n" +
            "\"name\": \"Lower Manhattan\",\n" +
            "\"geoname_id\": \"5128581\"\n" +
            "},\n" +
            "{\n" +
            "\"geoname_id\": \"5128581\",\n" +
            "\"name\": \"New York skyline\",\n" +
            "\"id\": \"204\"\n" +
            "},\n" +
            "{\n" +
            "\"id\": \"210\",\n" +
            "\"name\": \"Brooklyn Bridge\",\n" +
            "\"geoname_id\": \"5128581\"\n" +
            "},\n" +
            "{\n" +
            "\"id\": \"147\",\n" +
            "\"name\": \"Chrysler Building\",\n" +
            "\"geoname_id\": \"5128581\"\n" +
            "}\n" +
            "]\n" +
            "},\n" +
            "\"country_name\": \"United States\",\n" +
            "\"icao_name\": \"MANHATTAN/DWNTWN\",\n" +
            "\"name\": \"New York\",\n" +
            "\"icao_id\": \"KJRB\"\n" +
            "}\n" +
            "\t\t  },\n" +
            "         {\n" +
                    "             \"landscape\": \"com.yowindow.valley\",\n" +
            "\t\t      \"demo\": \"true\",\n" +
                    "             \"server\": {\n" +
                    "                 \"id\": \"gn:2775220\",\n" +
                    "                 \"name\": \"Innsbruck\",\n" +
                    "                 \"path\": \"2782113/2763586/2775220\",\n" +
                    "                 \"latitude\": \"47.26\",\n" +
                    "                 \"longitude\": \"11.39\",\n" +
                    "                 \"e_time_zone\": \"2:00\",\n" +
                    "                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n" +
                    "                 \"icao_id\": \"LOWI\",\n" +
                    "                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n" +
            "                 \"currentProviderId\": \"metar\",\n" +
            "                 \"forecastProviderId\": \"yrno\"\n" +
                    "             }\n" +
            "         },\n" +
            "\n" +
            "\n" +
            "        {\n" +
            "            \"landscape\": \"com.yowindow.oriental\",\n" +
            "\t\t     \"demo\": \"true\",\n" +
            "\t\t    \"server\": {\n" +
            "                \"id\": \"gn:1850147\",\n" +
            "                \"name\": \"Tokyo\",\n" +
            "                \"path\": \"1861060/1850144/1850147\",\n" +
            "                \"latitude\": \"35.61\",\n" +
            "                \"longitude\": \"139.58\",\n" +
            "                \"e_time_zone\": \"9:00\",\n" +
            "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
            "                \"icao\": \"RJTT\",\n" +
            "                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n" +
            "            }\n" +
            "        },\n" +
            "        {\n" +
            "            \"landscape\": \"com.yowindow.seaside\",\n" +
            "\t\t     \"demo\": \"true\",\n" +
            "\t\t    \"server\": {\n" +
            "                \"id\": \"gn:5368361\",\n" +
            "                \"name\": \"Los Angeles\",\n" +
            "                \"path\": \"6252001/5332921/5368361\",\n" +
            "                \"latitude\": \"34.05\",\n" +
            "                \"longitude\": \"-118.24\",\n" +
            "                \"e_time_zone\": \"-8:00\",\n" +
            "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
            "                \"icao\": \"KCQT\",\n" +
            "                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n" +
            "            }\n" +
            "        },\n" +
            "        {\n" +
            "  \"demo\": \"true\",\n" +
            "  \"server\": {\n" +
            "    \"id\": \"2643743\",\n" +
            "    \"name\": \"London\",\n" +
            "    \"path\": \"2635167/6269131/2643743\",\n" +
            "    \"latitude\": \"51.51\",\n" +
            "    \"longitude\": \"-0.13\",\n" +
            "    \"p\": \"7556900\",\n" +
            "    \"elevation\": \"25\",\n" +
            "    \"country_name\": \"United Kingdom\",\n" +
            "    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n" +
            "    \"e_time_zone\": \"01:00\",\n" +
            "    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n" +
            "    \"feature_code\": \"PPLC\",\n" +
            "    \"icao_id\": \"EGRB\",\n" +
            "    \"landscapes\": {\n" +
            "        \"l\": [\n" +
            "        {\n" +
            "            \"id\": \"1717\",\n" +
            "                \"v\": \"2\",\n" +
            "            \"name\": \"Shard and Bridge Tower\",\n" +
            "            \"geoname_id\": \"2643743\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": \"558\",\n" +
            "                \"geoname_id\": \"2643743\",\n" +
            "            \"v\": \"3\",\n" +
            "            \"name\": \"Parliament\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Saint Paul Cathedral\",\n" +
            "                \"v\": \"3\",\n" +
            "            \"geoname_id\": \"2643743\",\n" +
            "            \"id\": \"504\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"geoname_id\": \"2643743\",\n" +
            "                \"v\": \"2\",\n" +
            "            \"name\": \"Ayuntamiento\",\n" +
            "            \"id\": \"1852\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": \"506\",\n" +
            "                \"geoname_id\": \"2643743\",\n" +
            "            \"name\": \"Tower Bridge\",\n" +
            "            \"v\": \"3\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": \"505\",\n" +
            "                \"geoname_id\": \"2643743\",\n" +
            "            \"v\": \"2\",\n" +
            "            \"name\": \"Tower\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"v\": \"2\",\n" +
            "                \"name\": \"London skyline\",\n" +
            "            \"geoname_id\": \"2643743\",\n" +
            "            \"id\": \"502\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"geoname_id\": \"2643743\",\n" +
            "                \"name\": \"Buckingham Palace\",\n" +
            "            \"v\": \"2\",\n" +
            "            \"id\": \"501\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"id\": \"1851\",\n" +
            "                \"name\": \"North Bank\",\n" +
            "            \"v\": \"2\",\n" +
            "            \"geoname_id\": \"2643743\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"The Shard 2\",\n" +
            "                \"geoname_id\": \"2643743\",\n" +
            "            \"id\": \"2223\"\n" +
            "        }\n" +
            "]\n" +
            "    }\n" +
            "    }\n" +
            "    }\n" +
            "]\n" +
            "       }";
}
