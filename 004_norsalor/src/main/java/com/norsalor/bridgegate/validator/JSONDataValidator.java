package com.norsalor.bridgegate.validator;

public class JSONDataValidator extends DataValidator {
}
