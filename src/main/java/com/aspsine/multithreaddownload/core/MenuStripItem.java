package com.aspsine.multithreaddownload.core;

public class MenuStripItem {
}
