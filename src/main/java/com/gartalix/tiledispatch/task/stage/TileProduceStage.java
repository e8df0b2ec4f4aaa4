/*
 * Wraps a tile producer as a task stage, the same way the consume stage wraps a consumer: init
 * initializes the producer once, execute logs the stage name around produce, and cancel flags the
 * stage and then passes the cancel on to the producer.
 */
package com.gartalix.tiledispatch.task.stage;

import com.gartalix.service.manager.task.exception.TaskCancelException;
import com.gartalix.tiledispatch.exception.ConsumeException;
import com.gartalix.tiledispatch.exception.ProduceException;
import com.gartalix.tiledispatch.producer.ITileProducer;
import com.gartalix.tiledispatch.task.stage.abstractclass.AbstractTaskStage;

public class TileProduceStage extends AbstractTaskStage {
    ITileProducer producer;

    Integer startLevel;
    Integer endLevel;

    public TileProduceStage(String name, ITileProducer producer, Integer startLevel, Integer endLevel) {
        super(name);
        this.producer = producer;
        this.startLevel = startLevel;
        this.endLevel = endLevel;
    }

    @Override
    public void init() {
        if (this.init)
            return;
        // If producer init throws, init stays false and a later call tries again.
        this.producer.init();
        this.init = true;
    }

    @Override
    public void execute() throws ConsumeException, TaskCancelException, ProduceException {
        log(this.name + " 开始");
        // The end message is logged only when produce returns normally; an exception skips it.
        this.producer.produce();
        log(this.name + " 结束");
    }

    @Override
    public void cancel() {
        this.cancel = true;
        this.producer.cancel();
    }
}
