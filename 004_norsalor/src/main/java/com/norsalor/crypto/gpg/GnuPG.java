package com.norsalor.crypto.gpg;

public class GnuPG
{
}
