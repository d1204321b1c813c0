package com.norsalor.email;

public class Email implements java.io.Serializable
{
}
