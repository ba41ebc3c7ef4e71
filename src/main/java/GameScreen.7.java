import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
	private int softkeyHeight;

	public GameEngine engine;

	private String[] texts;

	private int frameCounter;

	private Sprite flagA;

	private Sprite lampSprite;

	private Sprite backLayer;

	private Sprite backLayerOverlay;

	private Sprite foregroundLayer;

	private Sprite birdSprite;

	private Sprite flagOverlay;

	private Image logoImage;

	private Image titleArtImage;

	private Image groundImage;

	private int midY;

	private int farY;

	private int bannerX;

	private int bannerXAlt;

	private int eagleY;

	private int arcTop;

	private int hazard2Y;

	private int bannerYAlt;

	public Fighter playerA;

	public Fighter playerB;

	private int scrollPos;

	private int scrollLimit;

	private Sprite lampHitSprite;

	private Sprite cancelButton;

	private Sprite[] lampSprites;

	private int[] lampXs;

	private int[] lampYs;

	private boolean[] lampHit;

	private boolean[] lampActive;

	private Sprite[] mineSprites;

	private int[] mineXs;

	private int[] mineYs;

	private boolean[] mineLaunched;

	private boolean[] mineLaunchedPending;

	private int skyColor;

	public boolean blinking;

	private int arrowState;

	private Image bottomPanel;

	private int backdropColor;

	private int panelColor;

	private int footerColor;

	private void drawScenery(Graphics g, int screenHeight, int centerOffset)
	{
		int viewOffset = this.softkeyHeight;
		int panOffset = this.scrollPos >> 8;
		int panRange = this.bannerX - super.canvasWidth;
		int scaledPanRange = panOffset * panRange;
		int heightFactor = this.midY - super.canvasWidth;
		if (this.softkeyHeight > 20)
		{
			g.setColor(this.skyColor);
			g.fillRect(0, 0, super.canvasWidth, 100);
		}
		// Parallax position: panOffset is scaled by this layer's overscan (bannerX - canvasWidth)
		// over the reference range (midY - canvasWidth), then clamped to [0, range - 2]. The lower
		// bound is applied first, so if the range is below 2 the upper clamp wins and the result
		// can be negative. A zero heightFactor throws.
		int layerIndex = scaledPanRange / heightFactor;
		if (layerIndex < 0)
		{
			layerIndex = 0;
		}
		int panRangeMinus2 = panRange + -2;
		if (layerIndex > panRangeMinus2)
		{
			layerIndex = panRangeMinus2;
		}
		if (this.arrowState == 4)
		{
			centerOffset = screenHeight - 14;
		}
		this.lampSprite.draw(g, super.anchorX(-layerIndex, this.bannerX, 6), super.anchorY(0, this.hazard2Y, 6) - viewOffset + centerOffset);
		if (this.arrowState == 3)
		{
			this.drawClouds(g, layerIndex, -viewOffset + centerOffset);
			this.birdSprite.draw(g, super.anchorX(-layerIndex, this.bannerX, 6), super.anchorY(0, this.hazard2Y, 6) - viewOffset + centerOffset);
		}
		int eagleOffset = viewOffset - screenHeight;
		int panRangeAlt = this.bannerXAlt - super.canvasWidth;
		// Here scrollPos is multiplied before the shift, unlike the panOffset path above, so
		// sub-pixel scroll bits carry into this layer's offset.
		int scaledPanRangeAlt = (this.scrollPos * panRangeAlt) >> 8;
		layerIndex = scaledPanRangeAlt / heightFactor;
		if (layerIndex < 0)
		{
			layerIndex = 0;
		}
		panRangeMinus2 = panRangeAlt + -2;
		if (layerIndex > panRangeMinus2)
		{
			layerIndex = panRangeMinus2;
		}
		if (this.arrowState != 2)
		{
			// The back layer also drifts left by one pixel every two frames, wrapping every 170
			// pixels.
			this.backLayer.draw(g, super.anchorX(-layerIndex, this.bannerXAlt, 6) - (this.frameCounter >> 1) % 170, super.anchorY(0, this.bannerYAlt, 6) - eagleOffset);
		}
		if (this.arrowState == 1 || this.arrowState == 3)
		{
			this.backLayerOverlay.draw(g, super.anchorX(-layerIndex, this.bannerXAlt, 6) - (this.frameCounter >> 1) % 170, super.anchorY(0, this.bannerYAlt, 6) - eagleOffset);
		}
		this.flagA.draw(g, super.anchorX(-panOffset, this.midY, 6), super.anchorY(this.scrollLimit >> 8, this.eagleY, 6) - eagleOffset);
		this.flagOverlay.draw(g, super.anchorX(-panOffset, this.midY, 6), super.anchorY(this.scrollLimit >> 8, this.eagleY, 6) - eagleOffset);
		int splitY = (this.farY - this.midY) >> 1;
		int panRangeDiff = this.farY - super.canvasWidth;
		int scaledPanRangeDiff = (this.scrollPos * panRangeDiff) >> 8;
		layerIndex = scaledPanRangeDiff / heightFactor;
		if (layerIndex < 0)
		{
			layerIndex = 0;
		}
		panRangeMinus2 = panRangeDiff + -2;
		if (layerIndex > panRangeMinus2)
		{
			layerIndex = panRangeMinus2;
		}
		// Per-strip horizontal step in 8.8 fixed point. The ground's shift changes linearly from
		// (panOffset + splitY) at the far row to layerIndex over arcTop rows, and because each
		// strip is 2 rows the step is doubled (<< 9). An arcTop of 0 throws.
		int stepValue = ((layerIndex - panOffset - splitY) << 9) / this.arcTop;
		int currentPos = (panOffset + splitY) << 8;
		int pixelY = this.arcTop;
		final int drawY = super.anchorY(0, this.arcTop, 6) - eagleOffset;
		// Ground drawn in 2-pixel strips, each shifted a little more for a perspective effect
		for (; pixelY >= 0; pixelY -= 2)
		{
			// The clip limits each drawImage to a 2-pixel band, so the whole ground image is
			// redrawn once per strip with a different x.
			g.setClip(0, super.canvasHeight - pixelY - eagleOffset, super.canvasWidth, 2);
			g.drawImage(this.groundImage, super.anchorX((-currentPos) >> 8, this.farY, 6), drawY, 0);
			currentPos += stepValue;
		}
		switch (this.arrowState)
		{
			case 1:
				this.birdSprite.draw(g, super.anchorX(-panOffset, this.midY, 6), super.anchorY(this.scrollLimit >> 8, this.eagleY, 6) - eagleOffset);
				this.drawStars(g, panOffset, -screenHeight + 32);
				return;
			case 2:
				this.birdSprite.draw(g, super.anchorX(-panOffset, this.midY, 6), super.anchorY(this.scrollLimit >> 8, this.eagleY, 6) - eagleOffset);
				int yOffset = 182;
				if (this.softkeyHeight > 20)
				{
					yOffset += 78;
				}
				this.backLayerOverlay.draw(g, super.anchorX(-panOffset + 290, this.midY, 6), super.anchorY((this.scrollLimit >> 8) - yOffset, this.eagleY, 6) - eagleOffset);
				return;
			case 3:
				return;
			case 4:
				this.birdSprite.draw(g, super.anchorX(-panOffset, this.midY, 6), super.anchorY(this.scrollLimit >> 8, this.eagleY, 6) - eagleOffset);
				return;
			default:
				return;
		}
	}

	private void drawLayers(Graphics g, int screenHeight)
	{
		// Lamps and mines are hidden on blink frames; lamps appear only if either fighter has
		// characterType 6.
		if (!this.blinking)
		{
			if (this.playerA.characterType == 6 || this.playerB.characterType == 6)
			{
				for (int i = 0; i < 4; i++)
				{
					if (this.lampActive[i] || this.lampHit[i])
					{
						this.lampSprites[i].drawFrame(g, this.lampXs[i], screenHeight + this.lampYs[i]);
					}
				}
			}
			for (int j = 0; j < 4; j++)
			{
				if (this.mineLaunchedPending[j] || this.mineLaunched[j])
				{
					this.mineSprites[j].drawFrame(g, this.mineXs[j], screenHeight + this.mineYs[j]);
				}
			}
		}
		if (this.arrowState == 1 || this.arrowState == 2 || this.arrowState == 4)
		{
			int heightOffset = this.softkeyHeight;
			int panOffset = this.scrollPos >> 8;
			int colorStart = 0;
			int zero = 0;
			int baseDivisor = this.midY - super.canvasWidth;
			int verticalOffset = heightOffset - screenHeight;
			int baseRange = this.foregroundLayer.width;
			int numerator = (panOffset * (baseRange - super.canvasWidth));
			int idx = numerator / baseDivisor;
			if (idx < 0)
			{
				idx = 0;
			}
			// The same clamp as in drawScenery: after the upper bound is applied, idx can go
			// negative if the foreground is less than 2 pixels wider than the canvas.
			int limit = baseRange - super.canvasWidth - 2;
			if (idx > limit)
			{
				idx = limit;
			}
			int x = super.anchorX(-idx, baseRange, 6);
			if (this.arrowState == 4)
			{
				x += 59;
			}
			this.foregroundLayer.draw(g, x, super.anchorY(0, this.eagleY, 6) - verticalOffset);
		}
	}

	private void drawHorizonBands(Graphics g, int t)
	{
		if (this.arrowState == 1)
		{
			return;
		}
		else
		{
			g.setClip(0, 0, super.canvasWidth, super.canvasHeight);
			g.setColor(this.skyColor);
			// Band spacing shrinks by one each step (7, 6, ... 2) over six 1-pixel lines, then
			// grows by two over seven thicker bands; the final fill covers the rest above.
			int y = (-10) + (((t * 3) >> 1));
			int height = 7;
			for (int i = 0; i < 6; i++)
			{
				g.fillRect(0, y, super.canvasWidth, 1);
				y += -height--;
			}
			int bandHeight = 7 - 6;
			for (int j = 0; j < 7; j++)
			{
				g.fillRect(0, y, super.canvasWidth, bandHeight - 2);
				bandHeight += 2;
				y += -bandHeight;
			}
			g.fillRect(0, y + -165, super.canvasWidth, bandHeight + 163);
			return;
		}
	}

	private void fillGradientRows(Graphics g, int startY, int height, int topColor, int bottomColor)
	{
		// Channels are held as 8.8 fixed point: red is shifted down 8, green stays in place, blue
		// is shifted up 8, so each is the 0-255 value times 256. For example, 0x804020 gives
		// 0x8000, 0x4000 and 0x2000.
		int fromR = (topColor & 0xFF0000) >> 8;
		int fromG = topColor & 0xFF00;
		int fromB = (topColor & 0xFF) << 8;
		int toR = (bottomColor & 0xFF0000) >> 8;
		int toG = bottomColor & 0xFF00;
		int toB = (bottomColor & 0xFF) << 8;

		int dR = toR - fromR;
		int dG = toG - fromG;
		int dB = toB - fromB;

		int steps = height;
		int stepR = dR / steps;
		int stepG = dG / steps;
		int stepB = dB / steps;

		int y = startY;
		int end = startY + height;
		while (y < end)
		{
			g.setColor(fromR >> 8, fromG >> 8, fromB >> 8);
			g.fillRect(0, y, super.canvasWidth, 1);
			fromR += stepR;
			fromG += stepG;
			fromB += stepB;
			y++;
		}
		// The loop always leaves y equal to end when height is positive, so one more row is drawn
		// at startY + height, and the fill covers height + 1 rows.
		if (y == end)
		{
			g.setColor(fromR >> 8, fromG >> 8, fromB >> 8);
			g.fillRect(0, y, super.canvasWidth, 1);
		}
	}

	private void fillGradientColumns(Graphics g, int startY, int height, int leftColor, int rightColor)
	{
		// Same 8.8 fixed-point channel layout as fillGradientRows, interpolated left to right
		// instead of top to bottom.
		int fromR = (leftColor & 0xFF0000) >> 8;
		int fromG = leftColor & 0xFF00;
		int fromB = (leftColor & 0xFF) << 8;
		int toR = (rightColor & 0xFF0000) >> 8;
		int toG = rightColor & 0xFF00;
		int toB = (rightColor & 0xFF) << 8;

		int dR = toR - fromR;
		int dG = toG - fromG;
		int dB = toB - fromB;

		// One colour step per 4-pixel column; a canvas narrower than 4 pixels makes this divisor 0
		// and the division throws.
		int divisorTotal = super.canvasWidth >> 2;
		int stepR = dR / divisorTotal;
		int stepG = dG / divisorTotal;
		int stepB = dB / divisorTotal;

		for (int x = 0; x < super.canvasWidth; x += 4)
		{
			g.setColor(fromR >> 8, fromG >> 8, fromB >> 8);
			g.fillRect(x, startY, 4, height);
			fromR += stepR;
			fromG += stepG;
			fromB += stepB;
		}
	}

	private void drawBackdrop(Graphics g, int left, int right, int screenType)
	{
		int rows = super.canvasHeight >> 2;
		g.setColor(this.backdropColor);
		g.setClip(0, 0, super.canvasWidth, super.canvasHeight);
		g.fillRect(0, rows, super.canvasWidth, super.canvasHeight - rows);
		this.fillGradientRows(g, 0, rows, this.panelColor, this.backdropColor);
		// The footer gradient ends just above the softkey panel, which is drawn at canvasHeight -
		// softkeyHeight.
		this.fillGradientRows(g, super.canvasHeight - 15 - this.softkeyHeight, 15, this.backdropColor, this.footerColor);
		g.setClip(0, 0, super.canvasWidth, super.canvasHeight);
		if (screenType == 1)
		{
			int x = ((super.canvasWidth) - this.logoImage.getWidth()) >> 1;
			if (this.softkeyHeight < 20)
			{
				int saveX = this.softkeyHeight;
				final int panelY = (super.canvasHeight - saveX) - 92 - 12;
				g.setClip(0, panelY, super.canvasWidth, 92);
				g.drawImage(this.titleArtImage, x + 7, panelY, 0);
				g.setClip(0, 0, super.canvasWidth, super.canvasHeight);
				int y = (super.canvasHeight < 200) ? 1 : 4;
				g.drawImage(this.logoImage, x, y, 0);
			}
			else
			{
				int y = (super.canvasHeight - 119) - this.softkeyHeight - 13;
				g.setClip(0, y, super.canvasWidth, 119);
				g.drawImage(this.titleArtImage, x + 12, y, 0);
				g.setClip(0, 0, super.canvasWidth, super.canvasHeight);
				g.drawImage(this.logoImage, x, 15, 0);
			}
		}
		else if (screenType == 3)
		{
			int x = ((super.canvasWidth) - this.logoImage.getWidth()) >> 1;
			int y = (super.canvasHeight - 167) >> 1;
			if (this.softkeyHeight < 20)
			{
				g.drawImage(this.titleArtImage, x + 7, y, 0);
				g.drawImage(this.logoImage, x, y + 88, 0);
			}
			else
			{
				g.drawImage(this.titleArtImage, x + 12, y - 23, 0);
				g.drawImage(this.logoImage, x, y + 90, 0);
			}
		}
		else if (screenType == 2)
		{
			int x = ((super.canvasWidth) - this.logoImage.getWidth()) >> 1;
			int y = ((super.canvasHeight - 167) - this.softkeyHeight) >> 1;
			if (this.softkeyHeight < 20)
			{
				g.drawImage(this.titleArtImage, x + 7, y, 0);
				g.drawImage(this.logoImage, x, y + 89, 0);
			}
			else
			{
				g.drawImage(this.titleArtImage, x + 12, y - 23, 0);
				g.drawImage(this.logoImage, x, y + 90, 0);
			}
		}
		g.setClip(0, 0, super.canvasWidth, super.canvasHeight);
		g.drawImage(this.bottomPanel, 0, super.canvasHeight - this.softkeyHeight, 0);
		int spacing = 5;
		int statusY = super.canvasHeight - 13;
		if (this.softkeyHeight > 20)
		{
			statusY -= 5;
			spacing = 9;
		}
		if (left >= 0)
		{
			this.drawBadge(g, left, spacing, statusY, super.canvasWidth, -1, -1);
		}
		if (right >= 0)
		{
			this.drawBadge(g, right, spacing, statusY, super.canvasWidth, -1, -1);
		}
		// Badge 32 is drawn only when neither side badge is requested; both arguments must be
		// exactly -1.
		if (left == -1 && right == -1)
		{
			this.drawBadge(g, 32, 0, statusY, super.canvasWidth, -1, -1);
		}
		g.setClip(0, 0, super.canvasWidth, super.canvasHeight);
	}

	private void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// Three compare-and-swap passes sort the vertices by y, so y1 <= y2 <= y3 on exit; ties
		// keep their order.
		if (y1 > y2)
		{
			int tx = x1;
			int ty = y1;
			x1 = x2;
			y1 = y2;
			x2 = tx;
			y2 = ty;
		}
		if (y2 > y3)
		{
			int tx = x2;
			int ty = y2;
			x2 = x3;
			y2 = y3;
			x3 = tx;
			y3 = ty;
		}
		if (y1 > y2)
		{
			int tx = x1;
			int ty = y1;
			x1 = x2;
			y1 = y2;
			x2 = tx;
			y2 = ty;
		}
		// After sorting by y: (x1,y1) top, (x2,y2) middle, (x3,y3) bottom
		int dxAB = x2 - x1;
		int dxAC = x3 - x1;
		int dxBC = x3 - x2;

		int dyAB = y2 - y1;
		int dyAC = y3 - y1;
		int dyBC = y3 - y2;

		int fxABQ = dxAB << 16;
		int fxACQ = dxAC << 16;
		int fxBCQ = dxBC << 16;

		int leftX = x1 << 16;
		// If the top edge is flat (dyAB == 0), the upper loop runs zero times and the right edge
		// starts at x2, so the lower half still spans from edge A-C to edge B-C.
		int rightX = (dyAB != 0) ? (x1 << 16) : (x2 << 16);

		// Slopes are 16.16 fixed-point x steps per row; a zero dy gives slope 0 instead of
		// dividing by zero, and such an edge is never stepped along anyway.
		int slopeLeftQ = (dyAC != 0) ? (fxACQ / dyAC) : 0;
        int slopeRightQ = (dyAB != 0) ? (fxABQ / dyAB) : 0;

		int y = y1;
		// Draw from y1 to y2
		for (int yy = 0; yy < dyAB; yy++)
		{
			int lx = (leftX >> 16);
			int rx = (rightX >> 16);
			// The long edge A-C may lie left or right of the short edges, so each span is drawn
			// from whichever end is smaller. A zero-width span is sent to fillRect with width 0.
			if (rx > lx)
			{
				g.fillRect(lx, y, rx - lx, 1);
			}
			else
			{
				g.fillRect(rx, y, lx - rx, 1);
			}
			leftX += slopeLeftQ;
			rightX += slopeRightQ;
			y++;
		}

		// After top half, switch to the right edge B->C for the bottom half
        slopeRightQ = (dyBC != 0) ? (fxBCQ / dyBC) : 0;

		for (int yy = 0; yy < dyBC; yy++)
		{
			int lx = (leftX >> 16);
			int rx = (rightX >> 16);
			if (rx > lx)
			{
				g.fillRect(lx, y, rx - lx, 1);
			}
			else
			{
				g.fillRect(rx, y, lx - rx, 1);
			}
			leftX += slopeLeftQ;
			rightX += slopeRightQ;
			y++;
		}
	}
}
