package com.norsalor.bridgegate.validation;

public class BasicDataValidator extends DataValidator {
}
