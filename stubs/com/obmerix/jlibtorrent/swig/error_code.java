// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.error_code (boost::system::error_code)
// of the renamed jlibtorrent binding: a value (0 = success) and its message.
package com.obmerix.jlibtorrent.swig;

public class error_code {
    private int value;
    private String message = "Success";

    public error_code() {
    }

    public int value() {
        return value;
    }

    public String message() {
        return message;
    }

    public void clear() {
        value = 0;
        message = "Success";
    }

    public void assign(int value, String message) {
        this.value = value;
        this.message = value == 0 ? "Success" : message;
    }
}
