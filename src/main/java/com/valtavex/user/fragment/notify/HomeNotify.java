/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.valtavex.user.fragment.notify;

public class HomeNotify
{
}
