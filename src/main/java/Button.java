/**
 * Scrolls a word-wrapped body text vertically while a direction is held, and fills in its title
 * text. Event 301 binds the child sprites by their stateA code: 1 is the body, 1000 the title, 5
 * and 4 the two edge sprites. Event 4 sets bit 0x4000 or 0x8000 from the key code, and event 5
 * clears both. update() then moves position between -limit and 0 at 50 units per second and passes
 * it to the body as its offset. At each end it stops and clears bit 0x2 on one edge sprite; while
 * moving it sets that bit on the other.
 */
public class Button extends ScreenBase
{
	private WordWrapText item;
	private int bodyTextId;
	private int titleTextId;
	private int remainder;
	private int position;
	private int limit;
	private Sprite leftEdge, rightEdge;
	
public Button(int bodyTextId, int titleTextId)
{
	super(442454);

	this.bodyTextId = bodyTextId;
	this.titleTextId = titleTextId;

	flags |= 0x2000;

	setLayerIndex(0x86);
}

public boolean handleEvent(Sprite2 source, int eventType, Object data, int param)
{
	AppNHL2007 game = AppNHL2007.instance;

	switch (eventType)
	{
	case 301:
		{
			Sprite2 src = (Sprite2)data;

			if (src.stateA == 1)
			{
				item = (WordWrapText)data;

				item.setTextResource(bodyTextId);

				item.ensureLineBuffers();

				// The overflow is the laid-out text height minus the visible height, in 12-bit
				// fixed point, where 4096 is one unit of line spacing. For example, 5 lines at
				// 49152 each, minus a 163840 height, gives 81920 >> 12 = 20.
				limit = (item.lineCount * (item.font.getHeight() + 4096) - item.getHeight()) >> 12;

				if (limit < 0)
				{
					limit = 0;
				}
			}
			else if (src.stateA == 1000)
			{
				((WordWrapText)data).setTextResource(titleTextId);
				((WordWrapText)data).setFont(game.getFont());

				if (game.settings[28] > 1)
				{
					if (!((WordWrapText)data).hasLineWidths())
					{
						if (((WordWrapText)data).lineWidth > game.screenWidth)
						{
							((WordWrapText)data).letterSpacing = -1;

							((WordWrapText)data).wrapText();
						}
					}
				}
			}
			else if (src.stateA == 5)
			{
				leftEdge = (Sprite)data;
			}
			else if (src.stateA == 4)
			{
				rightEdge = (Sprite)data;

				rightEdge.flags = (rightEdge.flags & ~0x2);
			}

			// Codes 4 and 5 are the edge sprites; when nothing overflows, bit 0x2 is cleared on
			// each one as it binds.
			if (src.stateA <= 5 && src.stateA >= 4)
			{
				if (limit == 0)
				{
					((Sprite)data).clearFlag(0x2);
				}
			}

		}
		break;
	case 0:
	case 304:
		{
			game = AppNHL2007.instance;
		}
		break;
	case 4:

		flags = (flags & ~0xc000);

		if (param == 65792)
		{
			flags |= 0x4000;
		}
		else if (param == 32772)
		{
			flags |= 0x8000;
		}

		break;
	case 5:

		flags = (flags & ~0xc000);

		remainder = 0;

		break;
	}

	return super.handleEvent(source, eventType, data, param);
}

public void update(int delta)
{
	// This is 50 units per second in 12-bit fixed point, and the carried fraction keeps slow
	// frames from losing motion. For example, delta 33 gives 6758: one unit moved, 2662 carried.
	// The next frame gives 9420: two units moved, 1228 carried.
	int d = ((delta * 50) << 12) / 1000 + remainder;

	if ((flags & 0x4000) != 0)
	{
		position -= d >> 12;
		remainder = d & 4095;

		if (position <= -limit)
		{
			position = -limit;
			remainder = 0;

			flags = (flags & ~0xc000);

			leftEdge.flags = (leftEdge.flags & ~0x2);
		}
		else
		{
			rightEdge.flags |= 0x2;
		}

		item.setOffset(0, position);
	}
	else if ((flags & 0x8000) != 0)
	{
		position += d >> 12;
		remainder = d & 4095;

		if (position >= 0)
		{
			position = 0;
			remainder = 0;

			flags = (flags & ~0xc000);

			rightEdge.flags = (rightEdge.flags & ~0x2);
		}
		else
		{
			leftEdge.flags |= 0x2;
		}

		item.setOffset(0, position);
	}
}

}
