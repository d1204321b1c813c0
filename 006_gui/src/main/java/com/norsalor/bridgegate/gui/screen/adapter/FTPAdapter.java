package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the FTP adapter: its attributes as AdapterBase lays them out.
 */
public class FTPAdapter extends AdapterBase {
}
