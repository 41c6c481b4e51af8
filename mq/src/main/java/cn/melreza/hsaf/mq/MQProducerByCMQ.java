/*
 * Publishes MQMessage objects to Tencent Cloud CMQ queues. start builds the client from Properties
 * set beforehand and must succeed before send is called. send Java-serializes the message and MIME
 * Base64 encodes it, matching what MQConsumerByCMQ decodes. It then splits the tag string into a
 * tag list and publishes to the queue named by the message topic. Publish failures are logged and
 * reported as false rather than thrown.
 */
package cn.melreza.hsaf.mq;

import cn.melreza.hsaf.core.mq.MQMessage;
import cn.melreza.hsaf.core.mq.MQProducer;

import com.qcloud.cmq.client.exception.MQClientException;
import com.qcloud.cmq.client.exception.MQServerException;
import com.qcloud.cmq.client.producer.Producer;
import com.qcloud.cmq.client.producer.PublishResult;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQProducerByCMQ implements MQProducer {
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
     * 当发送消息失败时，重试的次数，默认3次
     * 非必须参数
     */
    private final static String RETRY_TIMES_WHEN_SEND_FAILED = "RETRY_TIMES_WHEN_SEND_FAILED";

    /**
     * （单位：毫秒），等待腾讯云消息队列返回的超时时间，默认5000毫秒
     * 非必须参数
     */
    private final static String REQUEST_TIMEOUT_MS = "REQUEST_TIMEOUT_MS";

    /**
     * Null until start succeeds and after shutdown; start returns early while it is set.
     */
    private Producer cmqProducer;

    private Properties properties;

    private Logger log = LoggerFactory.getLogger(MQProducerByCMQ.class);

    /**
     * Lines of at most 76 characters separated by '\n'; the consumer's MIME decoder skips these
     * separators.
     */
    private Base64.Encoder encoder = Base64.getMimeEncoder(76, new byte[]{'\n'});

    /**
     * Empty settings take defaults of HmacSHA256 signing, 3 retries and a 5000 ms timeout. A
     * non-numeric retry or timeout value throws NumberFormatException before the client starts.
     */
    public void start() {
        if(cmqProducer!=null){
            return;
        }
        cmqProducer = new Producer();
        cmqProducer.setNameServerAddress(properties.getProperty(NAME_SERVER_ADDRESS));
        //设置账号
        cmqProducer.setSecretId(properties.getProperty(SECRET_ID));
        //设置密码
        cmqProducer.setSecretKey(properties.getProperty(SECRET_KEY));
        //设置签名的方式,HmacSHA1或者HmacSHA256
        if(StringUtils.isEmpty(properties.getProperty(SIGN_METHOD))){
            cmqProducer.setSignMethod("HmacSHA256");
        }else{
            cmqProducer.setSignMethod(properties.getProperty(SIGN_METHOD));
        }
        //设置重试次数
        if(StringUtils.isEmpty(properties.getProperty(RETRY_TIMES_WHEN_SEND_FAILED))){
            cmqProducer.setRetryTimesWhenSendFailed(3);
        }else{
            cmqProducer.setRetryTimesWhenSendFailed(Integer.parseInt(properties.getProperty(RETRY_TIMES_WHEN_SEND_FAILED)));
        }
        //设置超时
        if(StringUtils.isEmpty(properties.getProperty(REQUEST_TIMEOUT_MS))){
            cmqProducer.setRequestTimeoutMS(5000);
        }else{
            cmqProducer.setRequestTimeoutMS(Integer.parseInt(properties.getProperty(REQUEST_TIMEOUT_MS)));
        }

        try {
            cmqProducer.start();
        } catch (MQClientException e) {
            // Cleared so a later start retries with a new client rather than returning early.
            cmqProducer = null;
            log.error("start cmq client failed:"+e.getMessage());
            throw new IllegalStateException("start cmq client failed:" + e.getMessage(), e);
        }
    }

    /**
     * Needs a prior successful start; afterwards start can build a new client.
     */
    public void shutdown() {
        cmqProducer.shutdown();
        cmqProducer=null;
    }

    public boolean send(final MQMessage<?> mqMessage) {
        String queue = mqMessage.getTopic();
        // SerializationUtils throws its runtime SerializationException for a non-serializable
        // payload. This sits outside the try, so it reaches the caller instead of returning false.
        byte[] bData = SerializationUtils.serialize(mqMessage);
        String sData = encoder.encodeToString(bData);
        try {
            List<String> tagList = new ArrayList<String>();
            if (mqMessage.getTag() != null) {
                // The pattern is a character class, so it splits on every '|': "a|b||c" gives
                // "a","b","","c", and the loop drops the blank, yielding [a, b, c].
                String[] tags = mqMessage.getTag().split("[||]");
                for (String tag : tags) {
                    tag = tag.trim();
                    if (!"".equals(tag)) {
                        tagList.add(tag);
                    }
                }
            }
            PublishResult publish = this.cmqProducer.publish(queue, sData, tagList);
            // Return code 0 means success; any other code is logged with the server's message and
            // falls through to false.
            if (publish.getReturnCode()==0) {
                return true;
            } else {
                log.error("send MQ failed==> code:" +publish.getReturnCode() + " error:" + publish.getErrorMsg());
            }
        } catch (MQClientException e) {
            // Client and server exceptions are only logged and end in false, so callers must check
            // the result.
            log.error("send mq got MQClientException" + e.getErrorMessage());
        } catch (MQServerException e) {
            log.error("send mq got MQServerException" + e.getErrorMessage());
        }
        return false;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

}
