/*
 * Provides a string combo box whose model is built from the given array.
 */
package certa.mio.tool;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

class RegComboBox extends JComboBox<String> {
    private static final long serialVersionUID = 1L;

    public RegComboBox(String[] objs) {
        super(new DefaultComboBoxModel<>(objs));
    }

}
