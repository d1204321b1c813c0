package com.norsalor.bridgegate.workflow;

/**
 * What the logger thread of a workflow run saves: transactions and workflow items.
 */
public interface ILoggable
{
}
