// Stand-in for com.obmerix.jlibtorrent.ErrorCode of the renamed jlibtorrent binding.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.error_code;

public class ErrorCode {
    private final int value;
    private final String message;

    public ErrorCode(error_code ec) {
        value = ec.value();
        message = ec.message();
    }

    public int value() {
        return value;
    }

    public String message() {
        return message;
    }

    public boolean isError() {
        return value != 0;
    }

    @Override
    public String toString() {
        return message + " (" + value + ")";
    }
}
