/*
 * Key listener for an edit field: Enter runs the given write action, and the Up and Down arrows
 * move focus to the previous or next component when one is given.
 */
package certa.mio.tool;

import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

class EditFieldKeysHandler extends KeyAdapter
{
	private final ActionListener write;
	private final JComponent prev, next;
	
	public EditFieldKeysHandler(ActionListener write, JComponent prev, JComponent next)
	{
		this.write = write;
		this.prev = prev;
		this.next = next;
	}
	
	@Override
	public void keyTyped(KeyEvent e)
	{
		// The action gets a null event, so it must not use its argument.
		if(e.getKeyChar() == '\n')
			write.actionPerformed(null);
	}

	//Key codes are only set in pressed events, not in typed ones
	@Override
	public void keyPressed(KeyEvent e)
	{
		if(e.getKeyCode() == KeyEvent.VK_UP && prev != null)
			prev.grabFocus();
		if(e.getKeyCode() == KeyEvent.VK_DOWN && next != null)
			next.grabFocus();
	}
}
