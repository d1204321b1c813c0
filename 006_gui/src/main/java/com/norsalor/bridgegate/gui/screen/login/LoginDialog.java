package com.norsalor.bridgegate.gui.screen.login;

public class LoginDialog {
}
