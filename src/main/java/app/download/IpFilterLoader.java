/*
 * Reads two text formats of IP block lists into a libtorrent ip_filter, adding each range as
 * blocked. Both loaders read the file line by line as UTF-8, skip blank and comment lines, and cut
 * each line down to a "first-last" pair. They pass that pair to addRange, which strips zero
 * padding through unpad before parsing. A loader returns true only if it added at least one range.
 */
package app.download;

import com.obmerix.jlibtorrent.swig.address;
import com.obmerix.jlibtorrent.swig.error_code;
import com.obmerix.jlibtorrent.swig.ip_filter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads IP block lists into an ip_filter: eMule .dat files ("first - last , level , name", a
 * level up to 127 blocks) and PeerGuardian .p2p files ("name:first-last"). Lines that do not parse
 * are skipped; the result tells whether any range was loaded.
 */
public class IpFilterLoader {

    public static boolean loadDat(String path, ip_filter filter) {
        int rules = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            // Ranges added before an exception stay in the filter even though the method then
            // returns false.
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
                    continue;
                }
                String[] parts = line.split(",");
                String[] range = parts[0].split("-");
                if (range.length != 2) {
                    continue;
                }
                // A line with no level field is treated as blocking; a level that is not a number
                // drops the line.
                if (parts.length > 1) {
                    try {
                        if (Integer.parseInt(parts[1].trim()) > 127) {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
                if (addRange(filter, range[0], range[1])) {
                    rules++;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return rules > 0;
    }

    public static boolean loadP2p(String path, ip_filter filter) {
        int rules = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int colon = line.lastIndexOf(':');
                if (colon < 0) {
                    continue;
                }
                String[] range = line.substring(colon + 1).split("-");
                if (range.length == 2 && addRange(filter, range[0], range[1])) {
                    rules++;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return rules > 0;
    }

    /**
     * eMule writes addresses zero-padded (001.002.003.004); the padding is dropped before parsing.
     */
    public static boolean addRange(ip_filter filter, String first, String last) {
        // One error_code is reused for both parses; each check reads it right after its own
        // from_string call.
        error_code ec = new error_code();
        address a = address.from_string(unpad(first), ec);
        if (ec.value() != 0) {
            return false;
        }
        address b = address.from_string(unpad(last), ec);
        // A range must have both ends in the same address family; a v4 to v6 pair is rejected.
        if (ec.value() != 0 || a.is_v4() != b.is_v4()) {
            return false;
        }
        filter.add_rule(a, b, ip_filter.blocked);
        return true;
    }

    public static String unpad(String ip) {
        ip = ip.trim();
        // Text with a colon is taken as IPv6 and is returned as trimmed, never split on dots.
        if (ip.contains(":")) {
            return ip;
        }
        String[] octets = ip.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < octets.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            try {
                sb.append(Integer.parseInt(octets[i]));
            } catch (NumberFormatException e) {
                // An octet that is not a number is kept as it is, so from_string rejects the whole
                // address later.
                sb.append(octets[i]);
            }
        }
        return sb.toString();
    }
}
