package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the Amazon SQS queue adapter: its attributes as AdapterBase lays them out.
 */
public class AmazonSQSAdapter extends AdapterBase {
}
