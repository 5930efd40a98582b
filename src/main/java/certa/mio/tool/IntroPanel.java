/*
 * Shows a read-only, scrollable HTML page with an image from the application resources and
 * instructions for putting the device into INIT mode, plus the serial settings to use there. Style
 * rules go into the editor kit's style sheet before the text is set.
 */
package certa.mio.tool;

import certa.mio.Utils;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class IntroPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private JEditorPane htmlPane = new JEditorPane("text/html", "");
	public IntroPanel()
	{
		super(new BorderLayout());
		htmlPane.setEditable(false);

        // The cast holds because the pane was created with content type text/html.
        HTMLEditorKit kit = (HTMLEditorKit)htmlPane.getEditorKit();
        initCSS(kit);

        // The resource URL becomes the img src, so the image loads from wherever the resources
        // live, including a jar.
        String img = Utils.getResource("mio_init.jpg").toString();
        htmlPane.setText(
        		"<html><p style = 'text-align:center; margin: 0'>" +
        				"<img src='" + img + "'>" +
        				"<p>Чтобы иметь возможность изменить сетевые параметры прибора, соедините клеммы <b>15</b> (Init) и <b>20</b> (общая)." +
        				"<p>Для подключения к прибору, находящемуся в режиме INIT, используйте такие параметры последовательного порта:" +
        				"<ul style='list-style-type: none;'><li>&bull; Скорость: 9600 бит/с, без контроля четности, 2 стоповых бита; " +
        				"<li>&bull; Сетевой номер: 1.</ul></html>");
        add(new JScrollPane(htmlPane), BorderLayout.CENTER);
	}

	private void initCSS(HTMLEditorKit kit)
	{
        // HTMLEditorKit's default style sheet is shared by its instances, so these rules also
        // reach other HTML panes using it.
        StyleSheet sheet = kit.getStyleSheet();
        sheet.addRule("body { color:#000; font-family:times; font-size: 14pt; margin: 10px; }");
        sheet.addRule("h1 { color: blue; }");
        sheet.addRule("h2 { color: #ff0000; }");
        sheet.addRule("pre { font : 10px monaco; color : black; background-color : #fafafa; }");
    }
}
