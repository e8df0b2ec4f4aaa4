/*
 * Wraps a tile consumer as a task stage: init initializes the consumer at most once, execute logs
 * the stage name around a blocking consume call, and cancel sets the stage's flag before passing
 * the cancel on to the consumer.
 */
package com.gartalix.tiledispatch.task.stage;

import com.gartalix.service.manager.task.exception.TaskCancelException;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.exception.ConsumeException;
import com.gartalix.tiledispatch.exception.ProduceException;
import com.gartalix.tiledispatch.task.stage.abstractclass.AbstractTaskStage;

public class TileConsumeStage extends AbstractTaskStage {
    ITileConsumer consumer;

    public TileConsumeStage(String name, ITileConsumer consumer) {
        super(name);
        this.consumer = consumer;
    }

    @Override
    public void init() {
        if (this.init)
            return;
        // The flag is set only after consumer init returns, so if init throws, a later call tries
        // again.
        this.consumer.init();
        this.init = true;
    }

    @Override
    public void execute() throws ConsumeException, TaskCancelException, ProduceException {
        log(this.name + " 开始");
        this.consumer.consume();
        log(this.name + " 结束");
    }

    @Override
    public void cancel() {
        this.cancel = true;
        this.consumer.cancel();
    }
}
