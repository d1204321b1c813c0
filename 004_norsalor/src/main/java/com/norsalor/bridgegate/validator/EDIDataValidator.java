package com.norsalor.bridgegate.validator;

public class EDIDataValidator extends DataValidator {
}
