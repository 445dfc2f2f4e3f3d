package unnamed;

import java.util.Vector;

/**
 * The texts of one language: line i of the language file is text i.
 */
public final class TextBundle
{
	private GameCanvas canvas;
	private String[] texts;

	public TextBundle(GameCanvas canvas, String fileName)
	{
		this.canvas = canvas;
		texts = lines(fileName);
	}

	//============
	//= 'get' =
	//============
	public final String get(int index)
	{
		// A line past the end of the file is "NULL", as GameCanvas.paint expects.
		return index < texts.length ? texts[index] : "NULL";
	}

	//============
	//= 'lines' =
	//============
	public final String[] lines(String fileName)
	{
		Vector lines = new Vector();
		// A missing file gives no lines, so every get returns "NULL".
		if(canvas.openResource(fileName))
		{
			// Lines are read until the canvas flags the end, and each one takes the next index.
			while(!canvas.endOfFile)
			{
				lines.addElement(canvas.readLine());
			}
			canvas.closeResource();
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
