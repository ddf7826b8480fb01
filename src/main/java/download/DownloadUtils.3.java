package download;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadUtils {
    /**
     * Declared without an initializer, so it stays null until some code assigns it. Nothing in
     * this class reads or writes it.
     */
    public static Map<String, List<Cookie>> cookiesByHost;
    /**
     * The reference is final but the map itself is public and mutable. getCountryCode fills it
     * only while it is empty, so if any other code puts an entry here before the first call, none
     * of the built-in entries are ever added; if the map is cleared later, the next call fills it
     * again. HashMap is not synchronized, and this class does nothing to coordinate a first fill
     * on one thread with lookups on another.
     */
    public static final Map<String, String> COUNTRY_BY_ZONE = new HashMap<>();

    /**
     * Maps a time-zone id such as "Asia/Tokyo" to a lower-case two-letter country code ("jp") and
     * hands the result to normalizeCountry. The match is case-insensitive and exact on the whole
     * id, with no fallback from a city to its region. Each call pays for one size check and one
     * hash lookup once the table is filled.
     */
    public static String getCountryCode(String zoneId) {
        // The zone-to-country table is filled on the first call
        if (COUNTRY_BY_ZONE.size() == 0) {
            // Keys are lower-case "region/city" ids and values are lower-case two-letter country
            // codes. put replaces any earlier value for the same key, so a key added twice keeps
            // only the code from its last line. Several cities share a country code, and a few
            // zones map to a country other than the one their region prefix suggests, for example
            // "africa/ceuta" maps to "es".
            COUNTRY_BY_ZONE.put("africa/abidjan", "ci");
            COUNTRY_BY_ZONE.put("africa/accra", "gh");
            COUNTRY_BY_ZONE.put("africa/addis_ababa", "et");
            COUNTRY_BY_ZONE.put("africa/algiers", "dz");
            COUNTRY_BY_ZONE.put("africa/asmara", "er");
            // Two spellings of the same place sit side by side, such as "africa/asmara" and
            // "africa/asmera". Each is a separate key, so either spelling resolves, and both give
            // the same code.
            COUNTRY_BY_ZONE.put("africa/asmera", "er");
            COUNTRY_BY_ZONE.put("africa/bamako", "ml");
            COUNTRY_BY_ZONE.put("africa/bangui", "cf");
            COUNTRY_BY_ZONE.put("africa/banjul", "gm");
            COUNTRY_BY_ZONE.put("africa/bissau", "gw");
            COUNTRY_BY_ZONE.put("africa/blantyre", "mw");
            COUNTRY_BY_ZONE.put("africa/brazzaville", "cg");
            COUNTRY_BY_ZONE.put("africa/bujumbura", "bi");
            COUNTRY_BY_ZONE.put("africa/cairo", "eg");
            COUNTRY_BY_ZONE.put("africa/casablanca", "ma");
            COUNTRY_BY_ZONE.put("africa/ceuta", "es");
            COUNTRY_BY_ZONE.put("africa/conakry", "gn");
            COUNTRY_BY_ZONE.put("africa/dakar", "sn");
            COUNTRY_BY_ZONE.put("africa/dar_es_salaam", "tz");
            COUNTRY_BY_ZONE.put("africa/djibouti", "dj");
            COUNTRY_BY_ZONE.put("africa/douala", "cm");
            COUNTRY_BY_ZONE.put("africa/el_aaiun", "eh");
            COUNTRY_BY_ZONE.put("africa/freetown", "sl");
            COUNTRY_BY_ZONE.put("africa/gaborone", "bw");
            COUNTRY_BY_ZONE.put("africa/harare", "zw");
            COUNTRY_BY_ZONE.put("africa/johannesburg", "za");
            COUNTRY_BY_ZONE.put("africa/juba", "ss");
            COUNTRY_BY_ZONE.put("africa/kampala", "ug");
            COUNTRY_BY_ZONE.put("africa/khartoum", "sd");
            COUNTRY_BY_ZONE.put("africa/kigali", "rw");
            COUNTRY_BY_ZONE.put("africa/kinshasa", "cd");
            COUNTRY_BY_ZONE.put("africa/lagos", "ng");
            COUNTRY_BY_ZONE.put("africa/libreville", "ga");
            COUNTRY_BY_ZONE.put("africa/lome", "tg");
            COUNTRY_BY_ZONE.put("africa/luanda", "ao");
            COUNTRY_BY_ZONE.put("africa/lubumbashi", "cd");
            COUNTRY_BY_ZONE.put("africa/lusaka", "zm");
            COUNTRY_BY_ZONE.put("africa/malabo", "gq");
            COUNTRY_BY_ZONE.put("africa/maputo", "mz");
            COUNTRY_BY_ZONE.put("africa/maseru", "ls");
            COUNTRY_BY_ZONE.put("africa/mbabane", "sz");
            COUNTRY_BY_ZONE.put("africa/mogadishu", "so");
            COUNTRY_BY_ZONE.put("africa/monrovia", "lr");
            COUNTRY_BY_ZONE.put("africa/nairobi", "ke");
            COUNTRY_BY_ZONE.put("africa/ndjamena", "td");
            COUNTRY_BY_ZONE.put("africa/niamey", "ne");
            COUNTRY_BY_ZONE.put("africa/nouakchott", "mr");
            COUNTRY_BY_ZONE.put("africa/ouagadougou", "bf");
            COUNTRY_BY_ZONE.put("africa/porto-novo", "bj");
            COUNTRY_BY_ZONE.put("africa/sao_tome", "st");
            COUNTRY_BY_ZONE.put("africa/timbuktu", "ml");
            COUNTRY_BY_ZONE.put("africa/tripoli", "ly");
            COUNTRY_BY_ZONE.put("africa/tunis", "tn");
            COUNTRY_BY_ZONE.put("africa/windhoek", "na");

            // Some keys in this group have three levels, like "america/argentina/cordoba" and
            // "america/indiana/knox". Their shorter two-level forms, like "america/cordoba", are
            // separate keys, so both the long and the short form resolve. For example,
            // "america/argentina/cordoba" and "america/cordoba" both map to "ar".
            COUNTRY_BY_ZONE.put("america/adak", "us");
            COUNTRY_BY_ZONE.put("america/anchorage", "us");
            COUNTRY_BY_ZONE.put("america/anguilla", "ai");
            COUNTRY_BY_ZONE.put("america/antigua", "ag");
            COUNTRY_BY_ZONE.put("america/araguaina", "br");
            COUNTRY_BY_ZONE.put("america/argentina/buenos_aires", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/catamarca", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/comodrivadavia", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/cordoba", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/jujuy", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/la_rioja", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/mendoza", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/rio_gallegos", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/salta", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/san_juan", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/san_luis", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/tucuman", "ar");
            COUNTRY_BY_ZONE.put("america/argentina/ushuaia", "ar");
            COUNTRY_BY_ZONE.put("america/aruba", "aw");
            COUNTRY_BY_ZONE.put("america/asuncion", "py");
            COUNTRY_BY_ZONE.put("america/atikokan", "ca");
            COUNTRY_BY_ZONE.put("america/atka", "us");
            COUNTRY_BY_ZONE.put("america/bahia", "br");
            COUNTRY_BY_ZONE.put("america/bahia_banderas", "mx");
            COUNTRY_BY_ZONE.put("america/barbados", "bb");
            COUNTRY_BY_ZONE.put("america/belem", "br");
            COUNTRY_BY_ZONE.put("america/belize", "bz");
            COUNTRY_BY_ZONE.put("america/blanc-sablon", "ca");
            COUNTRY_BY_ZONE.put("america/boa_vista", "br");
            COUNTRY_BY_ZONE.put("america/bogota", "co");
            COUNTRY_BY_ZONE.put("america/boise", "us");
            COUNTRY_BY_ZONE.put("america/buenos_aires", "ar");
            COUNTRY_BY_ZONE.put("america/cambridge_bay", "ca");
            COUNTRY_BY_ZONE.put("america/campo_grande", "br");
            COUNTRY_BY_ZONE.put("america/cancun", "mx");
            COUNTRY_BY_ZONE.put("america/caracas", "ve");
            COUNTRY_BY_ZONE.put("america/catamarca", "ar");
            COUNTRY_BY_ZONE.put("america/cayenne", "gf");
            COUNTRY_BY_ZONE.put("america/cayman", "ky");
            COUNTRY_BY_ZONE.put("america/chicago", "us");
            COUNTRY_BY_ZONE.put("america/chihuahua", "mx");
            COUNTRY_BY_ZONE.put("america/coral_harbour", "ca");
            COUNTRY_BY_ZONE.put("america/cordoba", "ar");
            COUNTRY_BY_ZONE.put("america/costa_rica", "cr");
            COUNTRY_BY_ZONE.put("america/creston", "ca");
            COUNTRY_BY_ZONE.put("america/cuiaba", "br");
            COUNTRY_BY_ZONE.put("america/curacao", "cw");
            COUNTRY_BY_ZONE.put("america/danmarkshavn", "gl");
            COUNTRY_BY_ZONE.put("america/dawson", "ca");
            COUNTRY_BY_ZONE.put("america/dawson_creek", "ca");
            COUNTRY_BY_ZONE.put("america/denver", "us");
            COUNTRY_BY_ZONE.put("america/detroit", "us");
            COUNTRY_BY_ZONE.put("america/dominica", "dm");
            COUNTRY_BY_ZONE.put("america/edmonton", "ca");
            COUNTRY_BY_ZONE.put("america/eirunepe", "br");
            COUNTRY_BY_ZONE.put("america/el_salvador", "sv");
            COUNTRY_BY_ZONE.put("america/ensenada", "mx");
            COUNTRY_BY_ZONE.put("america/fort_nelson", "ca");
            COUNTRY_BY_ZONE.put("america/fort_wayne", "us");
            COUNTRY_BY_ZONE.put("america/fortaleza", "br");
            COUNTRY_BY_ZONE.put("america/glace_bay", "ca");
            COUNTRY_BY_ZONE.put("america/godthab", "gl");
            COUNTRY_BY_ZONE.put("america/goose_bay", "ca");
            COUNTRY_BY_ZONE.put("america/grand_turk", "tc");
            COUNTRY_BY_ZONE.put("america/grenada", "gd");
            COUNTRY_BY_ZONE.put("america/guadeloupe", "gp");
            COUNTRY_BY_ZONE.put("america/guatemala", "gt");
            COUNTRY_BY_ZONE.put("america/guayaquil", "ec");
            COUNTRY_BY_ZONE.put("america/guyana", "gy");
            COUNTRY_BY_ZONE.put("america/halifax", "ca");
            COUNTRY_BY_ZONE.put("america/havana", "cu");
            COUNTRY_BY_ZONE.put("america/hermosillo", "mx");
            // All eight "america/indiana/..." keys and the two-level "america/indianapolis" map to
            // "us". An unlisted Indiana city still finds no entry, because the lookup never falls
            // back to a prefix.
            COUNTRY_BY_ZONE.put("america/indiana/indianapolis", "us");
            COUNTRY_BY_ZONE.put("america/indiana/knox", "us");
            COUNTRY_BY_ZONE.put("america/indiana/marengo", "us");
            COUNTRY_BY_ZONE.put("america/indiana/petersburg", "us");
            COUNTRY_BY_ZONE.put("america/indiana/tell_city", "us");
            COUNTRY_BY_ZONE.put("america/indiana/vevay", "us");
            COUNTRY_BY_ZONE.put("america/indiana/vincennes", "us");
            COUNTRY_BY_ZONE.put("america/indiana/winamac", "us");
            COUNTRY_BY_ZONE.put("america/indianapolis", "us");
            COUNTRY_BY_ZONE.put("america/inuvik", "ca");
            COUNTRY_BY_ZONE.put("america/iqaluit", "ca");
            COUNTRY_BY_ZONE.put("america/jamaica", "jm");
            COUNTRY_BY_ZONE.put("america/jujuy", "ar");
            COUNTRY_BY_ZONE.put("america/juneau", "us");
            COUNTRY_BY_ZONE.put("america/kentucky/louisville", "us");
            COUNTRY_BY_ZONE.put("america/kentucky/monticello", "us");
            COUNTRY_BY_ZONE.put("america/knox_in", "us");
            COUNTRY_BY_ZONE.put("america/kralendijk", "bq");
            COUNTRY_BY_ZONE.put("america/la_paz", "bo");
            COUNTRY_BY_ZONE.put("america/lima", "pe");
            COUNTRY_BY_ZONE.put("america/los_angeles", "us");
            COUNTRY_BY_ZONE.put("america/louisville", "us");
            COUNTRY_BY_ZONE.put("america/lower_princes", "sx");
            COUNTRY_BY_ZONE.put("america/maceio", "br");
            COUNTRY_BY_ZONE.put("america/managua", "ni");
            COUNTRY_BY_ZONE.put("america/manaus", "br");
            COUNTRY_BY_ZONE.put("america/marigot", "mf");
            COUNTRY_BY_ZONE.put("america/martinique", "mq");
            COUNTRY_BY_ZONE.put("america/matamoros", "mx");
            COUNTRY_BY_ZONE.put("america/mazatlan", "mx");
            COUNTRY_BY_ZONE.put("america/mendoza", "ar");
            COUNTRY_BY_ZONE.put("america/menominee", "us");
            COUNTRY_BY_ZONE.put("america/merida", "mx");
            COUNTRY_BY_ZONE.put("america/metlakatla", "us");
            COUNTRY_BY_ZONE.put("america/mexico_city", "mx");
            COUNTRY_BY_ZONE.put("america/miquelon", "pm");
            COUNTRY_BY_ZONE.put("america/moncton", "ca");
            COUNTRY_BY_ZONE.put("america/monterrey", "mx");
            COUNTRY_BY_ZONE.put("america/montevideo", "uy");
            COUNTRY_BY_ZONE.put("america/montreal", "ca");
            COUNTRY_BY_ZONE.put("america/montserrat", "ms");
            COUNTRY_BY_ZONE.put("america/nassau", "bs");
            COUNTRY_BY_ZONE.put("america/new_york", "us");
            COUNTRY_BY_ZONE.put("america/nipigon", "ca");
            COUNTRY_BY_ZONE.put("america/nome", "us");
            COUNTRY_BY_ZONE.put("america/noronha", "br");
            COUNTRY_BY_ZONE.put("america/north_dakota/beulah", "us");
            COUNTRY_BY_ZONE.put("america/north_dakota/center", "us");
            COUNTRY_BY_ZONE.put("america/north_dakota/new_salem", "us");
            COUNTRY_BY_ZONE.put("america/nuuk", "gl");
            COUNTRY_BY_ZONE.put("america/ojinaga", "mx");
            COUNTRY_BY_ZONE.put("america/panama", "pa");
            COUNTRY_BY_ZONE.put("america/pangnirtung", "ca");
            COUNTRY_BY_ZONE.put("america/paramaribo", "sr");
            COUNTRY_BY_ZONE.put("america/phoenix", "us");
            COUNTRY_BY_ZONE.put("america/port-au-prince", "ht");
            COUNTRY_BY_ZONE.put("america/port_of_spain", "tt");
            COUNTRY_BY_ZONE.put("america/porto_acre", "br");
            COUNTRY_BY_ZONE.put("america/porto_velho", "br");
            COUNTRY_BY_ZONE.put("america/puerto_rico", "pr");
            COUNTRY_BY_ZONE.put("america/punta_arenas", "cl");
            COUNTRY_BY_ZONE.put("america/rainy_river", "ca");
            COUNTRY_BY_ZONE.put("america/rankin_inlet", "ca");
            COUNTRY_BY_ZONE.put("america/recife", "br");
            COUNTRY_BY_ZONE.put("america/regina", "ca");
            COUNTRY_BY_ZONE.put("america/resolute", "ca");
            COUNTRY_BY_ZONE.put("america/rio_branco", "br");
            COUNTRY_BY_ZONE.put("america/rosario", "ar");
            COUNTRY_BY_ZONE.put("america/santa_isabel", "mx");
            COUNTRY_BY_ZONE.put("america/santarem", "br");
            COUNTRY_BY_ZONE.put("america/santiago", "cl");
            COUNTRY_BY_ZONE.put("america/santo_domingo", "do");
            COUNTRY_BY_ZONE.put("america/sao_paulo", "br");
            COUNTRY_BY_ZONE.put("america/scoresbysund", "gl");
            COUNTRY_BY_ZONE.put("america/shiprock", "us");
            COUNTRY_BY_ZONE.put("america/sitka", "us");
            COUNTRY_BY_ZONE.put("america/st_barthelemy", "bl");
            COUNTRY_BY_ZONE.put("america/st_johns", "ca");
            COUNTRY_BY_ZONE.put("america/st_kitts", "kn");
            COUNTRY_BY_ZONE.put("america/st_lucia", "lc");
            COUNTRY_BY_ZONE.put("america/st_thomas", "vi");
            COUNTRY_BY_ZONE.put("america/st_vincent", "vc");
            COUNTRY_BY_ZONE.put("america/swift_current", "ca");
            COUNTRY_BY_ZONE.put("america/tegucigalpa", "hn");
            COUNTRY_BY_ZONE.put("america/thule", "gl");
            COUNTRY_BY_ZONE.put("america/thunder_bay", "ca");
            COUNTRY_BY_ZONE.put("america/tijuana", "mx");
            COUNTRY_BY_ZONE.put("america/toronto", "ca");
            COUNTRY_BY_ZONE.put("america/tortola", "vg");
            COUNTRY_BY_ZONE.put("america/vancouver", "ca");
            COUNTRY_BY_ZONE.put("america/virgin", "vi");
            COUNTRY_BY_ZONE.put("america/whitehorse", "ca");
            COUNTRY_BY_ZONE.put("america/winnipeg", "ca");
            COUNTRY_BY_ZONE.put("america/yakutat", "us");
            COUNTRY_BY_ZONE.put("america/yellowknife", "ca");

            // Most Antarctic stations map to "aq", but "antarctica/macquarie" maps to "au". A
            // region prefix is therefore no guide to the code; each key has to be checked on its
            // own.
            COUNTRY_BY_ZONE.put("antarctica/casey", "aq");
            COUNTRY_BY_ZONE.put("antarctica/davis", "aq");
            COUNTRY_BY_ZONE.put("antarctica/dumontdurville", "aq");
            COUNTRY_BY_ZONE.put("antarctica/macquarie", "au");
            COUNTRY_BY_ZONE.put("antarctica/mawson", "aq");
            COUNTRY_BY_ZONE.put("antarctica/mcmurdo", "aq");
            COUNTRY_BY_ZONE.put("antarctica/palmer", "aq");
            COUNTRY_BY_ZONE.put("antarctica/rothera", "aq");
            COUNTRY_BY_ZONE.put("antarctica/south_pole", "aq");
            COUNTRY_BY_ZONE.put("antarctica/syowa", "aq");
            COUNTRY_BY_ZONE.put("antarctica/troll", "aq");
            COUNTRY_BY_ZONE.put("antarctica/vostok", "aq");

            COUNTRY_BY_ZONE.put("arctic/longyearbyen", "sj");

            COUNTRY_BY_ZONE.put("asia/aden", "ye");
            COUNTRY_BY_ZONE.put("asia/almaty", "kz");
            COUNTRY_BY_ZONE.put("asia/amman", "jo");
            COUNTRY_BY_ZONE.put("asia/anadyr", "ru");
            COUNTRY_BY_ZONE.put("asia/aqtau", "kz");
            COUNTRY_BY_ZONE.put("asia/aqtobe", "kz");
            COUNTRY_BY_ZONE.put("asia/ashgabat", "tm");
            COUNTRY_BY_ZONE.put("asia/ashkhabad", "tm");
            COUNTRY_BY_ZONE.put("asia/atyrau", "kz");
            COUNTRY_BY_ZONE.put("asia/baghdad", "iq");
            COUNTRY_BY_ZONE.put("asia/bahrain", "bh");
            COUNTRY_BY_ZONE.put("asia/baku", "az");
            COUNTRY_BY_ZONE.put("asia/bangkok", "th");
            COUNTRY_BY_ZONE.put("asia/barnaul", "ru");
            COUNTRY_BY_ZONE.put("asia/beirut", "lb");
            COUNTRY_BY_ZONE.put("asia/bishkek", "kg");
            COUNTRY_BY_ZONE.put("asia/brunei", "bn");
            // "asia/calcutta" and "asia/kolkata" are both keys with "in", so input using either
            // name gives the same result. Other such pairs in this group include "asia/saigon" and
            // "asia/ho_chi_minh", "asia/rangoon" and "asia/yangon", and "asia/katmandu" and
            // "asia/kathmandu".
            COUNTRY_BY_ZONE.put("asia/calcutta", "in");
            COUNTRY_BY_ZONE.put("asia/chita", "ru");
            COUNTRY_BY_ZONE.put("asia/choibalsan", "mn");
            COUNTRY_BY_ZONE.put("asia/chongqing", "cn");
            COUNTRY_BY_ZONE.put("asia/chungking", "cn");
            COUNTRY_BY_ZONE.put("asia/colombo", "lk");
            COUNTRY_BY_ZONE.put("asia/dacca", "bd");
            COUNTRY_BY_ZONE.put("asia/damascus", "sy");
            COUNTRY_BY_ZONE.put("asia/dhaka", "bd");
            COUNTRY_BY_ZONE.put("asia/dili", "tl");
            COUNTRY_BY_ZONE.put("asia/dubai", "ae");
            COUNTRY_BY_ZONE.put("asia/dushanbe", "tj");
            COUNTRY_BY_ZONE.put("asia/famagusta", "cy");
            COUNTRY_BY_ZONE.put("asia/gaza", "ps");
            COUNTRY_BY_ZONE.put("asia/harbin", "cn");
            COUNTRY_BY_ZONE.put("asia/hebron", "ps");
            COUNTRY_BY_ZONE.put("asia/ho_chi_minh", "vn");
            COUNTRY_BY_ZONE.put("asia/hong_kong", "hk");
            COUNTRY_BY_ZONE.put("asia/hovd", "mn");
            COUNTRY_BY_ZONE.put("asia/irkutsk", "ru");
            // "asia/istanbul" and "europe/istanbul" are distinct keys that both give "tr".
            // Likewise "asia/nicosia" and "europe/nicosia" both give "cy".
            COUNTRY_BY_ZONE.put("asia/istanbul", "tr");
            COUNTRY_BY_ZONE.put("asia/jakarta", "id");
            COUNTRY_BY_ZONE.put("asia/jayapura", "id");
            COUNTRY_BY_ZONE.put("asia/jerusalem", "il");
            COUNTRY_BY_ZONE.put("asia/kabul", "af");
            COUNTRY_BY_ZONE.put("asia/kamchatka", "ru");
            COUNTRY_BY_ZONE.put("asia/karachi", "pk");
            COUNTRY_BY_ZONE.put("asia/kashgar", "cn");
            COUNTRY_BY_ZONE.put("asia/kathmandu", "np");
            COUNTRY_BY_ZONE.put("asia/katmandu", "np");
            COUNTRY_BY_ZONE.put("asia/khandyga", "ru");
            COUNTRY_BY_ZONE.put("asia/kolkata", "in");
            COUNTRY_BY_ZONE.put("asia/krasnoyarsk", "ru");
            COUNTRY_BY_ZONE.put("asia/kuala_lumpur", "my");
            COUNTRY_BY_ZONE.put("asia/kuching", "my");
            COUNTRY_BY_ZONE.put("asia/kuwait", "kw");
            COUNTRY_BY_ZONE.put("asia/macao", "mo");
            COUNTRY_BY_ZONE.put("asia/macau", "mo");
            COUNTRY_BY_ZONE.put("asia/magadan", "ru");
            COUNTRY_BY_ZONE.put("asia/makassar", "id");
            COUNTRY_BY_ZONE.put("asia/manila", "ph");
            COUNTRY_BY_ZONE.put("asia/muscat", "om");
            COUNTRY_BY_ZONE.put("asia/nicosia", "cy");
            COUNTRY_BY_ZONE.put("asia/novokuznetsk", "ru");
            COUNTRY_BY_ZONE.put("asia/novosibirsk", "ru");
            COUNTRY_BY_ZONE.put("asia/omsk", "ru");
            COUNTRY_BY_ZONE.put("asia/oral", "kz");
            COUNTRY_BY_ZONE.put("asia/phnom_penh", "kh");
            COUNTRY_BY_ZONE.put("asia/pontianak", "id");
            COUNTRY_BY_ZONE.put("asia/pyongyang", "kp");
            COUNTRY_BY_ZONE.put("asia/qatar", "qa");
            COUNTRY_BY_ZONE.put("asia/qostanay", "kz");
            COUNTRY_BY_ZONE.put("asia/qyzylorda", "kz");
            COUNTRY_BY_ZONE.put("asia/rangoon", "mm");
            COUNTRY_BY_ZONE.put("asia/riyadh", "sa");
            COUNTRY_BY_ZONE.put("asia/saigon", "vn");
            COUNTRY_BY_ZONE.put("asia/sakhalin", "ru");
            COUNTRY_BY_ZONE.put("asia/samarkand", "uz");
            COUNTRY_BY_ZONE.put("asia/seoul", "kr");
            COUNTRY_BY_ZONE.put("asia/shanghai", "cn");
            COUNTRY_BY_ZONE.put("asia/singapore", "sg");
            COUNTRY_BY_ZONE.put("asia/srednekolymsk", "ru");
            COUNTRY_BY_ZONE.put("asia/taipei", "tw");
            COUNTRY_BY_ZONE.put("asia/tashkent", "uz");
            COUNTRY_BY_ZONE.put("asia/tbilisi", "ge");
            COUNTRY_BY_ZONE.put("asia/tehran", "ir");
            COUNTRY_BY_ZONE.put("asia/tel_aviv", "il");
            COUNTRY_BY_ZONE.put("asia/thimbu", "bt");
            COUNTRY_BY_ZONE.put("asia/thimphu", "bt");
            COUNTRY_BY_ZONE.put("asia/tokyo", "jp");
            COUNTRY_BY_ZONE.put("asia/tomsk", "ru");
            COUNTRY_BY_ZONE.put("asia/ujung_pandang", "id");
            COUNTRY_BY_ZONE.put("asia/ulaanbaatar", "mn");
            COUNTRY_BY_ZONE.put("asia/ulan_bator", "mn");
            COUNTRY_BY_ZONE.put("asia/urumqi", "cn");
            COUNTRY_BY_ZONE.put("asia/ust-nera", "ru");
            COUNTRY_BY_ZONE.put("asia/vientiane", "la");
            COUNTRY_BY_ZONE.put("asia/vladivostok", "ru");
            COUNTRY_BY_ZONE.put("asia/yakutsk", "ru");
            COUNTRY_BY_ZONE.put("asia/yangon", "mm");
            COUNTRY_BY_ZONE.put("asia/yekaterinburg", "ru");
            COUNTRY_BY_ZONE.put("asia/yerevan", "am");

            COUNTRY_BY_ZONE.put("atlantic/azores", "pt");
            COUNTRY_BY_ZONE.put("atlantic/bermuda", "bm");
            COUNTRY_BY_ZONE.put("atlantic/canary", "es");
            COUNTRY_BY_ZONE.put("atlantic/cape_verde", "cv");
            COUNTRY_BY_ZONE.put("atlantic/faeroe", "fo");
            COUNTRY_BY_ZONE.put("atlantic/faroe", "fo");
            COUNTRY_BY_ZONE.put("atlantic/jan_mayen", "sj");
            COUNTRY_BY_ZONE.put("atlantic/madeira", "pt");
            COUNTRY_BY_ZONE.put("atlantic/reykjavik", "is");
            COUNTRY_BY_ZONE.put("atlantic/south_georgia", "gs");
            COUNTRY_BY_ZONE.put("atlantic/st_helena", "sh");
            COUNTRY_BY_ZONE.put("atlantic/stanley", "fk");

            // Besides city names, this group holds short and regional keys such as
            // "australia/act", "australia/nsw" and "australia/lhi". Each is matched only as
            // written, and every entry here maps to "au".
            COUNTRY_BY_ZONE.put("australia/act", "au");
            COUNTRY_BY_ZONE.put("australia/adelaide", "au");
            COUNTRY_BY_ZONE.put("australia/brisbane", "au");
            COUNTRY_BY_ZONE.put("australia/broken_hill", "au");
            COUNTRY_BY_ZONE.put("australia/canberra", "au");
            COUNTRY_BY_ZONE.put("australia/currie", "au");
            COUNTRY_BY_ZONE.put("australia/darwin", "au");
            COUNTRY_BY_ZONE.put("australia/eucla", "au");
            COUNTRY_BY_ZONE.put("australia/hobart", "au");
            COUNTRY_BY_ZONE.put("australia/lhi", "au");
            COUNTRY_BY_ZONE.put("australia/lindeman", "au");
            COUNTRY_BY_ZONE.put("australia/lord_howe", "au");
            COUNTRY_BY_ZONE.put("australia/melbourne", "au");
            COUNTRY_BY_ZONE.put("australia/north", "au");
            COUNTRY_BY_ZONE.put("australia/nsw", "au");
            COUNTRY_BY_ZONE.put("australia/perth", "au");
            COUNTRY_BY_ZONE.put("australia/queensland", "au");
            COUNTRY_BY_ZONE.put("australia/south", "au");
            COUNTRY_BY_ZONE.put("australia/sydney", "au");
            COUNTRY_BY_ZONE.put("australia/tasmania", "au");
            COUNTRY_BY_ZONE.put("australia/victoria", "au");
            COUNTRY_BY_ZONE.put("australia/west", "au");
            COUNTRY_BY_ZONE.put("australia/yancowinna", "au");

            // This group and the "canada/", "chile/", "mexico/" and "us/" groups below use a
            // country as the first part of the key rather than a continent or ocean. Inputs like
            // "Canada/Eastern" or "US/Pacific" therefore resolve through their own entries, not
            // through a city key.
            COUNTRY_BY_ZONE.put("brazil/acre", "br");
            COUNTRY_BY_ZONE.put("brazil/denoronha", "br");
            COUNTRY_BY_ZONE.put("brazil/east", "br");
            COUNTRY_BY_ZONE.put("brazil/west", "br");

            COUNTRY_BY_ZONE.put("canada/atlantic", "ca");
            COUNTRY_BY_ZONE.put("canada/central", "ca");
            COUNTRY_BY_ZONE.put("canada/eastern", "ca");
            COUNTRY_BY_ZONE.put("canada/mountain", "ca");
            COUNTRY_BY_ZONE.put("canada/newfoundland", "ca");
            COUNTRY_BY_ZONE.put("canada/pacific", "ca");
            COUNTRY_BY_ZONE.put("canada/saskatchewan", "ca");
            COUNTRY_BY_ZONE.put("canada/yukon", "ca");

            COUNTRY_BY_ZONE.put("chile/continental", "cl");
            COUNTRY_BY_ZONE.put("chile/easterisland", "cl");

            COUNTRY_BY_ZONE.put("europe/amsterdam", "nl");
            COUNTRY_BY_ZONE.put("europe/andorra", "ad");
            COUNTRY_BY_ZONE.put("europe/astrakhan", "ru");
            COUNTRY_BY_ZONE.put("europe/athens", "gr");
            COUNTRY_BY_ZONE.put("europe/belfast", "gb");
            COUNTRY_BY_ZONE.put("europe/belgrade", "rs");
            COUNTRY_BY_ZONE.put("europe/berlin", "de");
            COUNTRY_BY_ZONE.put("europe/bratislava", "sk");
            COUNTRY_BY_ZONE.put("europe/brussels", "be");
            COUNTRY_BY_ZONE.put("europe/bucharest", "ro");
            COUNTRY_BY_ZONE.put("europe/budapest", "hu");
            COUNTRY_BY_ZONE.put("europe/busingen", "de");
            COUNTRY_BY_ZONE.put("europe/chisinau", "md");
            COUNTRY_BY_ZONE.put("europe/copenhagen", "dk");
            COUNTRY_BY_ZONE.put("europe/dublin", "ie");
            COUNTRY_BY_ZONE.put("europe/gibraltar", "gi");
            COUNTRY_BY_ZONE.put("europe/guernsey", "gg");
            COUNTRY_BY_ZONE.put("europe/helsinki", "fi");
            COUNTRY_BY_ZONE.put("europe/isle_of_man", "im");
            COUNTRY_BY_ZONE.put("europe/istanbul", "tr");
            COUNTRY_BY_ZONE.put("europe/jersey", "je");
            COUNTRY_BY_ZONE.put("europe/kaliningrad", "ru");
            COUNTRY_BY_ZONE.put("europe/kiev", "ua");
            COUNTRY_BY_ZONE.put("europe/kirov", "ru");
            COUNTRY_BY_ZONE.put("europe/kyiv", "ua");
            COUNTRY_BY_ZONE.put("europe/lisbon", "pt");
            COUNTRY_BY_ZONE.put("europe/ljubljana", "si");
            COUNTRY_BY_ZONE.put("europe/london", "gb");
            COUNTRY_BY_ZONE.put("europe/luxembourg", "lu");
            COUNTRY_BY_ZONE.put("europe/madrid", "es");
            COUNTRY_BY_ZONE.put("europe/malta", "mt");
            COUNTRY_BY_ZONE.put("europe/mariehamn", "ax");
            COUNTRY_BY_ZONE.put("europe/minsk", "by");
            COUNTRY_BY_ZONE.put("europe/monaco", "mc");
            COUNTRY_BY_ZONE.put("europe/moscow", "ru");
            COUNTRY_BY_ZONE.put("europe/nicosia", "cy");
            COUNTRY_BY_ZONE.put("europe/oslo", "no");
            COUNTRY_BY_ZONE.put("europe/paris", "fr");
            COUNTRY_BY_ZONE.put("europe/podgorica", "me");
            COUNTRY_BY_ZONE.put("europe/prague", "cz");
            COUNTRY_BY_ZONE.put("europe/riga", "lv");
            COUNTRY_BY_ZONE.put("europe/rome", "it");
            COUNTRY_BY_ZONE.put("europe/samara", "ru");
            COUNTRY_BY_ZONE.put("europe/san_marino", "sm");
            COUNTRY_BY_ZONE.put("europe/sarajevo", "ba");
            COUNTRY_BY_ZONE.put("europe/saratov", "ru");
            COUNTRY_BY_ZONE.put("europe/simferopol", "ru");
            COUNTRY_BY_ZONE.put("europe/skopje", "mk");
            COUNTRY_BY_ZONE.put("europe/sofia", "bg");
            COUNTRY_BY_ZONE.put("europe/stockholm", "se");
            COUNTRY_BY_ZONE.put("europe/tallinn", "ee");
            COUNTRY_BY_ZONE.put("europe/tirane", "al");
            COUNTRY_BY_ZONE.put("europe/tiraspol", "md");
            COUNTRY_BY_ZONE.put("europe/ulyanovsk", "ru");
            COUNTRY_BY_ZONE.put("europe/uzhgorod", "ua");
            COUNTRY_BY_ZONE.put("europe/vaduz", "li");
            COUNTRY_BY_ZONE.put("europe/vatican", "va");
            COUNTRY_BY_ZONE.put("europe/vienna", "at");
            COUNTRY_BY_ZONE.put("europe/vilnius", "lt");
            COUNTRY_BY_ZONE.put("europe/volgograd", "ru");
            COUNTRY_BY_ZONE.put("europe/warsaw", "pl");
            COUNTRY_BY_ZONE.put("europe/zagreb", "hr");
            COUNTRY_BY_ZONE.put("europe/zaporozhye", "ua");
            COUNTRY_BY_ZONE.put("europe/zurich", "ch");

            COUNTRY_BY_ZONE.put("indian/antananarivo", "mg");
            COUNTRY_BY_ZONE.put("indian/chagos", "io");
            COUNTRY_BY_ZONE.put("indian/christmas", "cx");
            COUNTRY_BY_ZONE.put("indian/cocos", "cc");
            COUNTRY_BY_ZONE.put("indian/comoro", "km");
            COUNTRY_BY_ZONE.put("indian/kerguelen", "tf");
            COUNTRY_BY_ZONE.put("indian/mahe", "sc");
            COUNTRY_BY_ZONE.put("indian/maldives", "mv");
            COUNTRY_BY_ZONE.put("indian/mauritius", "mu");
            COUNTRY_BY_ZONE.put("indian/mayotte", "yt");
            COUNTRY_BY_ZONE.put("indian/reunion", "re");

            COUNTRY_BY_ZONE.put("mexico/bajanorte", "mx");
            COUNTRY_BY_ZONE.put("mexico/bajasur", "mx");
            COUNTRY_BY_ZONE.put("mexico/general", "mx");

            COUNTRY_BY_ZONE.put("pacific/apia", "ws");
            COUNTRY_BY_ZONE.put("pacific/auckland", "nz");
            COUNTRY_BY_ZONE.put("pacific/bougainville", "pg");
            COUNTRY_BY_ZONE.put("pacific/chatham", "nz");
            COUNTRY_BY_ZONE.put("pacific/chuuk", "fm");
            // "pacific/easter" and "chile/easterisland" are separate keys that both give "cl". The
            // same holds for "pacific/galapagos", which gives "ec" even though it sits in the
            // Pacific group.
            COUNTRY_BY_ZONE.put("pacific/easter", "cl");
            COUNTRY_BY_ZONE.put("pacific/efate", "vu");
            COUNTRY_BY_ZONE.put("pacific/enderbury", "ki");
            COUNTRY_BY_ZONE.put("pacific/fakaofo", "tk");
            COUNTRY_BY_ZONE.put("pacific/fiji", "fj");
            COUNTRY_BY_ZONE.put("pacific/funafuti", "tv");
            COUNTRY_BY_ZONE.put("pacific/galapagos", "ec");
            COUNTRY_BY_ZONE.put("pacific/gambier", "pf");
            COUNTRY_BY_ZONE.put("pacific/guadalcanal", "sb");
            COUNTRY_BY_ZONE.put("pacific/guam", "gu");
            COUNTRY_BY_ZONE.put("pacific/honolulu", "us");
            COUNTRY_BY_ZONE.put("pacific/johnston", "um");
            // "pacific/enderbury", "pacific/kanton", "pacific/kiritimati" and "pacific/tarawa" all
            // give "ki". "pacific/chuuk", "pacific/truk", "pacific/pohnpei", "pacific/ponape",
            // "pacific/kosrae" and "pacific/yap" all give "fm".
            COUNTRY_BY_ZONE.put("pacific/kanton", "ki");
            COUNTRY_BY_ZONE.put("pacific/kiritimati", "ki");
            COUNTRY_BY_ZONE.put("pacific/kosrae", "fm");
            COUNTRY_BY_ZONE.put("pacific/kwajalein", "mh");
            COUNTRY_BY_ZONE.put("pacific/majuro", "mh");
            COUNTRY_BY_ZONE.put("pacific/marquesas", "pf");
            COUNTRY_BY_ZONE.put("pacific/midway", "um");
            COUNTRY_BY_ZONE.put("pacific/nauru", "nr");
            COUNTRY_BY_ZONE.put("pacific/niue", "nu");
            COUNTRY_BY_ZONE.put("pacific/norfolk", "nf");
            COUNTRY_BY_ZONE.put("pacific/noumea", "nc");
            COUNTRY_BY_ZONE.put("pacific/pago_pago", "as");
            COUNTRY_BY_ZONE.put("pacific/palau", "pw");
            COUNTRY_BY_ZONE.put("pacific/pitcairn", "pn");
            COUNTRY_BY_ZONE.put("pacific/pohnpei", "fm");
            COUNTRY_BY_ZONE.put("pacific/ponape", "fm");
            COUNTRY_BY_ZONE.put("pacific/port_moresby", "pg");
            COUNTRY_BY_ZONE.put("pacific/rarotonga", "ck");
            COUNTRY_BY_ZONE.put("pacific/saipan", "mp");
            COUNTRY_BY_ZONE.put("pacific/samoa", "ws");
            COUNTRY_BY_ZONE.put("pacific/tahiti", "pf");
            COUNTRY_BY_ZONE.put("pacific/tarawa", "ki");
            COUNTRY_BY_ZONE.put("pacific/tongatapu", "to");
            COUNTRY_BY_ZONE.put("pacific/truk", "fm");
            COUNTRY_BY_ZONE.put("pacific/wake", "um");
            COUNTRY_BY_ZONE.put("pacific/wallis", "wf");
            COUNTRY_BY_ZONE.put("pacific/yap", "fm");

            // Every key in this group gives "us" except "us/samoa", so a lookup cannot assume that
            // the code matches the "us/" prefix.
            COUNTRY_BY_ZONE.put("us/alaska", "us");
            COUNTRY_BY_ZONE.put("us/aleutian", "us");
            COUNTRY_BY_ZONE.put("us/arizona", "us");
            COUNTRY_BY_ZONE.put("us/central", "us");
            COUNTRY_BY_ZONE.put("us/east-indiana", "us");
            COUNTRY_BY_ZONE.put("us/eastern", "us");
            COUNTRY_BY_ZONE.put("us/hawaii", "us");
            COUNTRY_BY_ZONE.put("us/indiana-starke", "us");
            COUNTRY_BY_ZONE.put("us/michigan", "us");
            COUNTRY_BY_ZONE.put("us/mountain", "us");
            COUNTRY_BY_ZONE.put("us/pacific", "us");
            COUNTRY_BY_ZONE.put("us/samoa", "ws");
        }
        // The key is lower-cased before the lookup because every key in the table is lower case,
        // so "Europe/Berlin" becomes "europe/berlin" and yields "de". Only the case is changed:
        // leading or trailing spaces, a different separator or a partial id such as
        // "argentina/salta" without its "america/" prefix find no entry. An id that is not in the
        // table, including zones with no country such as "UTC", gives a null lookup, and that null
        // is passed to normalizeCountry unchanged. A null zoneId throws NullPointerException at
        // toLowerCase, after the table has been filled.
        return normalizeCountry(COUNTRY_BY_ZONE.get(zoneId.toLowerCase()));
    }

}
