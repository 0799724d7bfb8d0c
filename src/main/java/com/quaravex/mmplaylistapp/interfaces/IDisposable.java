/*
 * Single-method contract for objects that release their resources when dispose is called.
 */
package com.quaravex.mmplaylistapp.interfaces;

public interface IDisposable
{
    public void dispose();
}
