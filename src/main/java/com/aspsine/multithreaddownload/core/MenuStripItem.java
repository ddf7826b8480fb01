package com.aspsine.multithreaddownload.core;

/** A shortcut as the menu strip shows it (ShortcutMenuStripAdapter). */
public class MenuStripItem extends a {
}
