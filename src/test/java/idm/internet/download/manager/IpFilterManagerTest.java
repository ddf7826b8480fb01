/*
 * Checks that IpFilterManager loads eMule .dat and PeerGuardian .p2p block lists into the
 * libtorrent ip_filter it exposes. Each list is written to a temp file, loaded through
 * loadFilter's callback, and then addresses inside and outside its ranges are queried. Loading a
 * second list on the same manager must replace the first list's rules. A file with an unrecognised
 * extension must report failure and leave a filter that blocks nothing.
 */
package idm.internet.download.manager;

import com.obmerix.jlibtorrent.swig.address;
import com.obmerix.jlibtorrent.swig.error_code;
import com.obmerix.jlibtorrent.swig.ip_filter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The IP filter the torrent session is given: eMule .dat and PeerGuardian .p2p block lists are
 * loaded into it; an unknown list type loads nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class IpFilterManagerTest {

    /**
     * address.from_string parses the dotted address, and the error_code is created only to satisfy
     * the call. The result is the filter's access flags, where 0 means no flag is set and the
     * address is allowed.
     */
    private static long access(ip_filter filter, String ip) {
        return filter.access(address.from_string(ip, new error_code()));
    }

    @Test
    public void blockListsAreLoaded() throws Exception {
        File dat = File.createTempFile("ipfilter", ".dat");
        // The .dat lines are a comment, a range with level 000 that should be blocked, and a range
        // with level 200 that, as its own text says, is allowed because its level is above 127.
        Files.write(dat.toPath(), Arrays.asList(
                "# comment",
                "001.002.003.000 - 001.002.003.255 , 000 , blocked range",
                "005.005.005.000 - 005.005.005.255 , 200 , allowed (level above 127)"), StandardCharsets.UTF_8);
        IpFilterManager manager = new IpFilterManager();
        AtomicReference<Boolean> result = new AtomicReference<>();
        // result is asserted on the very next line, so the test relies on the callback having run
        // by the time loadFilter returns.
        manager.loadFilter((loaded, path) -> result.set(loaded), dat.getPath());
        assertTrue(result.get());
        assertEquals(ip_filter.blocked, access(manager.getIpFilter(), "1.2.3.77"));
        assertEquals(0, access(manager.getIpFilter(), "1.2.4.1"));
        assertEquals(0, access(manager.getIpFilter(), "5.5.5.5"));

        File p2p = File.createTempFile("ipfilter", ".p2p");
        // The .p2p form is a name, a colon and then a start-end range, with no level field.
        Files.write(p2p.toPath(), Arrays.asList("Some range:10.0.0.0-10.0.0.255"), StandardCharsets.UTF_8);
        manager.loadFilter((loaded, path) -> result.set(loaded), p2p.getPath());
        assertTrue(result.get());
        assertEquals(ip_filter.blocked, access(manager.getIpFilter(), "10.0.0.5"));
        // the .dat rules were replaced
        assertEquals(0, access(manager.getIpFilter(), "1.2.3.77"));
    }

    @Test
    public void unknownListTypeLoadsNothing() throws Exception {
        File txt = File.createTempFile("ipfilter", ".txt");
        // The line is in valid .dat range format, so only the .txt extension decides that nothing
        // is loaded.
        Files.write(txt.toPath(), Arrays.asList("1.2.3.0 - 1.2.3.255 , 000 , range"), StandardCharsets.UTF_8);
        IpFilterManager manager = new IpFilterManager();
        AtomicReference<Boolean> result = new AtomicReference<>();
        manager.loadFilter((loaded, path) -> result.set(loaded), txt.getPath());
        assertFalse(result.get());
        // Even after a failed load, getIpFilter returns a filter, so callers can query it without
        // a null check.
        assertNotNull(manager.getIpFilter());
        assertEquals(0, access(manager.getIpFilter(), "1.2.3.4"));
    }
}
