package com.norsalor.email;

public class EmailClient
{
}
