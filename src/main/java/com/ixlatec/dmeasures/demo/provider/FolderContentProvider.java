/*
 * Demo package subclass of the shared folder provider, adding no behaviour.
 */
package com.ixlatec.dmeasures.demo.provider;

public class FolderContentProvider extends com.ixlatec.dmeasures.provider.FolderContentProvider
{
}
