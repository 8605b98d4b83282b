/*
 * A class whose only constructor takes a BufferedReader and keeps nothing from it.
 */
package app.ads.hosts;

import java.io.BufferedReader;

public class HostsReader {
    public HostsReader(BufferedReader reader) {
    }
}
