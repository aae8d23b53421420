/*
 * Declares an empty class with no fields or methods.
 */
package com.bribenor.kindergarten.utils;

public class WebServiceSessionInfo
{
}
