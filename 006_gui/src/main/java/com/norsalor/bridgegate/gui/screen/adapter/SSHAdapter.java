package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the SSH/SFTP adapter: its attributes as AdapterBase lays them out.
 */
public class SSHAdapter extends AdapterBase {
}
