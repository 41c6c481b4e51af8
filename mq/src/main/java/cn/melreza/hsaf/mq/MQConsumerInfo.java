/*
 * Plain bean pairing a topic name with its handler; MQConsumerByCMQ.start subscribes each entry of
 * its configured list of these once the client has started.
 */
package cn.melreza.hsaf.mq;

import cn.melreza.hsaf.core.mq.MQBusinessHandler;

/**
 * 消费者订阅信息
 */
public class MQConsumerInfo {

    /**
     * 消息队列的名字
     */
    private String topic;

    /**
     * 处理该消息队列的业务组件
     */
    private MQBusinessHandler businessService;


    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public MQBusinessHandler getBusinessService() {
        return businessService;
    }

    public void setBusinessService(MQBusinessHandler businessService) {
        this.businessService = businessService;
    }

}
