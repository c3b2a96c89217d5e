/*
 * Holds the ViewerOption passed at construction and defines no other behavior.
 */
package net.melvorix.kagetaka.viewer;

import net.melvorix.kagetaka.viewer.option.ViewerOption;

public class ViewerConsole {

    private ViewerOption option;
    
    public ViewerConsole (ViewerOption option) {
        this.option = option;
    }

}
