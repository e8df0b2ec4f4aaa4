/*
 * Tile consumer that keeps AbstractTileConsumer's consume loop and adds a one-time handler
 * initialisation and a release that frees only the scroll.
 */
package com.gartalix.tiledispatch.consumer;

import com.gartalix.tiledispatch.consumer.abstractclass.AbstractTileConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;

/**
 * @description: 矢量切图入mongodb的消费类
 */
public class VectorCutMongoConsumer extends AbstractTileConsumer {
	public VectorCutMongoConsumer(ITileScroll scroll, ITileHandlerStream handler) {
		super(scroll, handler);
	}

	@Override
	public void init() {
		// The init flag guards this method, so repeated calls initialise the handler only once.
		if (init) {
			return;
		}
		handler.init();
		init = true;
	}

	@Override
	public void release() {
		scroll.release();
	}

}
