package com.valtavex.user.version;

//通知有新版本的event
public class NewVersionNotify {
}
