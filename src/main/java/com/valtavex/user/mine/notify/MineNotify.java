/*
 * Declares an empty public class with no fields or methods.
 */
package com.valtavex.user.mine.notify;

public class MineNotify {
}
