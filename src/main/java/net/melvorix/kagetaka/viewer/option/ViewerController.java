/*
 * An empty controller type, passed to OptionListener.propertiesChanged, that only this package can
 * create.
 */
package net.melvorix.kagetaka.viewer.option;

/**
 * ビューアーの内部状態を制御します。
 */
public class ViewerController
{
	ViewerController()
	{
	}
}
