/*
 * Receives messages from Tencent Cloud CMQ queues and hands each one to the business handler
 * registered for its queue. Every setting comes from the Properties set before start. start builds
 * and starts the client, then subscribes each entry of the configured topic list; subscribe can
 * also be called later while the client runs. The client calls consumeMessage with a batch. Each
 * body is MIME Base64 decoded, deserialized through a class allowlist into an MQMessage and passed
 * to the handler. Only receipt handles of messages the handler reported as handled are returned
 * for acknowledgement.
 */
package cn.melreza.hsaf.mq;

import cn.melreza.hsaf.core.mq.MQBusinessHandler;
import cn.melreza.hsaf.core.mq.MQConsumer;
import cn.melreza.hsaf.core.mq.MQMessage;

import com.qcloud.cmq.client.consumer.Consumer;
import com.qcloud.cmq.client.consumer.Message;
import com.qcloud.cmq.client.consumer.MessageListener;
import com.qcloud.cmq.client.exception.MQClientException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于腾讯云CMQ的MQConsumer实现类
 */

public class MQConsumerByCMQ implements MQConsumer, MessageListener {
    /**
     * 腾讯消息队列的一点节点的地址列表
     */
    private final static String NAME_SERVER_ADDRESS = "NAME_SERVER_ADDRESS";
    /**
     * 云API密钥的唯一标识
     * 必须参数
     */
    private final static String SECRET_ID = "SECRET_ID";
    /**
     * 腾讯云API密钥服务中账户对应的访问密钥(SecretKey)与SECRET_ID一起用来鉴权
     * 必须参数
     */
    private final static String SECRET_KEY = "SECRET_KEY";
    /**
     * HmacSHA256;或者HmacSHA1；这个签名方法要和服务器对应，否则鉴权不通过;HmacSHA256应该比HmacSHA1更安全
     * 非必须参数，默认：HmacSHA256
     */
    private final static String SIGN_METHOD = "SIGN_METHOD";

    /**
     * （单位：毫秒），等待腾讯云消息队列返回的超时时间，默认5000毫秒
     * 非必须参数
     */
    private final static String REQUEST_TIMEOUT_MS = "REQUEST_TIMEOUT_MS";

    /**
     * （单位：秒），拉取消息时的轮询等待时间，默认6秒
     * 非必须参数
     */
    private final static String PULL_WAIT_SECONDS = "PULL_WAIT_SECONDS";

    /**
     * Optional client instance name; start falls back to "DEFAULT" when it is absent.
     */
    private final static String CLIENT_INSTANCE_NAME = "CLIENT_INSTANCE_NAME";

    /**
     * 消息体允许反序列化的类名前缀，多个用逗号分隔，如：com.example.order.,com.example.user.User
     * MQMessage及java.lang、java.util、java.math、java.time包中的类总是允许，其它类一律拒绝
     * 非必须参数
     */
    private final static String ALLOWED_PAYLOAD_CLASSES = "ALLOWED_PAYLOAD_CLASSES";

    /**
     * Matched exactly against a class's package, so java.util.Date passes but a class in
     * java.util.concurrent needs a configured prefix.
     */
    private final static List<String> ALLOWED_PACKAGES = Arrays.asList("java.lang", "java.util", "java.math", "java.time");

    /**
     * Null until start succeeds and again after shutdown; start returns early while it is set.
     */
    private Consumer cmqConsumer;

    /**
     * Must be set before start; deserialize also rereads the allowed prefixes from it on every
     * call.
     */
    private Properties properties;

    private Logger log = LoggerFactory.getLogger(MQProducerByCMQ.class);

    /**
     * The MIME decoder skips the line breaks that the producer's MIME encoder inserts every 76
     * characters.
     */
    private Base64.Decoder base64Decoder = Base64.getMimeDecoder();

    /**
     * 保存每个Topic对应的业务处理类
     */
    private Map<String, MQBusinessHandler> mapTopic2Handler = new ConcurrentHashMap<String, MQBusinessHandler>();

    /**
     * 自动订阅的几个topic列表
     */
    private List<MQConsumerInfo> listTopic2Handler = new ArrayList<MQConsumerInfo>();

    /**
     * A second call while running does nothing. Empty optional settings take defaults: HmacSHA256,
     * a 6 second polling wait and a 5000 ms timeout. A non-numeric number setting throws
     * NumberFormatException before the client starts.
     */
    public void start() {
        if(cmqConsumer!=null){
            return;
        }
        cmqConsumer = new Consumer();
        cmqConsumer.setInstanceName(properties.getProperty(CLIENT_INSTANCE_NAME,"DEFAULT"));
        //设置内网地址
        cmqConsumer.setNameServerAddress(properties.getProperty(NAME_SERVER_ADDRESS));
        //设置账号
        cmqConsumer.setSecretId(properties.getProperty(SECRET_ID));
        //设置密码
        cmqConsumer.setSecretKey(properties.getProperty(SECRET_KEY));
        if(StringUtils.isEmpty(properties.getProperty(SIGN_METHOD))){
            cmqConsumer.setSignMethod("HmacSHA256");
        }else{
            cmqConsumer.setSignMethod(properties.getProperty(SIGN_METHOD));
        }
        if(StringUtils.isEmpty(properties.getProperty(PULL_WAIT_SECONDS))){
            cmqConsumer.setPollingWaitSeconds(6);
        }else{
            cmqConsumer.setPollingWaitSeconds(Integer.parseInt(properties.getProperty(PULL_WAIT_SECONDS)));
        }
        if(StringUtils.isEmpty(properties.getProperty(REQUEST_TIMEOUT_MS))){
            cmqConsumer.setRequestTimeoutMS(5000);
        }else{
            cmqConsumer.setRequestTimeoutMS(Integer.parseInt(properties.getProperty(REQUEST_TIMEOUT_MS)));
        }
        try {
            cmqConsumer.start();
        } catch (MQClientException e) {
            // Cleared so a later start builds a fresh client instead of returning early on one
            // that never started.
            cmqConsumer = null;
            throw new IllegalStateException("start cmq consumer failed:" + e.getMessage(), e);
        }

        //自动订阅配置的topic
        if (listTopic2Handler != null && !listTopic2Handler.isEmpty()) {
            for (MQConsumerInfo mqConsumerInfo : listTopic2Handler) {
                subscribe(mqConsumerInfo.getTopic(), mqConsumerInfo.getBusinessService());
            }
        }
    }

    /**
     * Needs a prior successful start; afterwards start can build a new client.
     */
    public void shutdown() {
        cmqConsumer.shutdown();
        cmqConsumer = null;
    }

    /**
     * The handler is mapped before the client subscribes, so consumeMessage can find it as soon as
     * messages arrive. On any failure, including a call before start, the mapping is removed and
     * the error is only logged, not thrown.
     */
    public void subscribe(String topic, MQBusinessHandler mqBusinessHandler) {
        mapTopic2Handler.put(topic, mqBusinessHandler);
        try {
            cmqConsumer.subscribe(topic,this);
        } catch (Exception e) {
            mapTopic2Handler.remove(topic);
            log.error("subscribe " + topic + " failed:" + e.getMessage(), e);
        }

    }

    /**
     * Cancels only the client subscription and leaves mapTopic2Handler unchanged; a client error
     * is printed rather than thrown.
     */
    public void unsubscribe(String topic) {
        try {
            cmqConsumer.unSubscribe(topic);
        } catch (MQClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler is looked up by queue name, so a queue with no registered handler yields an
     * empty list and acknowledges nothing.
     */
    @Override
    public List<Long> consumeMessage(String queue, List<Message> msgs){
        List<Long> ackList = new ArrayList<Long>();
        MQBusinessHandler mqBusinessHandler = mapTopic2Handler.get(queue);
        for (Message msg : msgs) {
            if (mqBusinessHandler != null) {
                try {
                    byte[] bData = base64Decoder.decode(msg.getData());
                    MQMessage<?> mqMessage = (MQMessage<?>) deserialize(bData);
                    // Only a true result adds the receipt handle; false leaves the message
                    // unacknowledged, as an exception does.
                    if(mqBusinessHandler.doBusiness(mqMessage)){
                        ackList.add(Long.valueOf(msg.getReceiptHandle()));
                    }
                } catch (Exception e) {
                    //业务处理报错.
                    //不确认这条消息，继续处理其他消息
                    log.error("consume message from " + queue + " failed:" + e.getMessage(), e);
                }
            }
        }
        return ackList;
    }

    /**
     * 只反序列化允许的类，队列中的数据不能借反序列化执行任意代码
     */
    private Object deserialize(byte[] bData) throws IOException, ClassNotFoundException {
        // StringUtils.split treats comma and space each as a separator and drops empty tokens, so
        // "a.b., c.D" gives [a.b., c.D] and an unset property gives no prefixes.
        final String[] allowedPrefixes = StringUtils.split(properties.getProperty(ALLOWED_PAYLOAD_CLASSES, ""), ", ");
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bData)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // 数组按其元素类判断，基本类型数组允许
                String name = desc.getName().replaceAll("^\\[+L|;$", "");
                // The regex reduces object arrays to their element class, so "[[Ljava.util.Date;"
                // becomes "java.util.Date". Primitive arrays such as "[I" keep the bracket and
                // pass. The package is the text before the last dot, so a name with no dot gives
                // an empty package that matches none.
                boolean allowed = name.startsWith("[") || name.equals(MQMessage.class.getName())
                        || ALLOWED_PACKAGES.contains(name.substring(0, Math.max(name.lastIndexOf('.'), 0)));
                // Any configured prefix can admit a class the fixed rules rejected; startsWith is
                // plain text, so "com.example.order" also matches "com.example.orders".
                for (String prefix : allowedPrefixes) {
                    allowed |= name.startsWith(prefix);
                }
                if (!allowed) {
                    // Thrown before the class loads, so readObject fails, and consumeMessage logs
                    // it and leaves the message unacknowledged.
                    throw new InvalidClassException(name, "not allowed in an MQ message");
                }
                return super.resolveClass(desc);
            }
        }) {
            // The caller casts the result to MQMessage, so any other allowed top-level type fails
            // there with ClassCastException.
            return in.readObject();
        }
    }

    /**
     * 设置连接CMQ所需的相关参数
     *
     * @param properties
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * start reads this list once, so later changes apply only after a shutdown and a new start.
     */
    public List<MQConsumerInfo> getListTopic2Handler() {
        return listTopic2Handler;
    }

    public void setListTopic2Handler(List<MQConsumerInfo> listTopic2Handler) {
        this.listTopic2Handler = listTopic2Handler;
    }
}
