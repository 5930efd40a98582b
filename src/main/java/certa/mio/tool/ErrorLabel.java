/*
 * Label that draws its text in red.
 */
package certa.mio.tool;

import java.awt.Color;

import javax.swing.JLabel;

class ErrorLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	public ErrorLabel(String str)
	{
		super(str);
		setForeground(Color.RED);
	}
}
