package com.norsalor.bridgegate.localization;

public class LocalizedValidator {
}
