package cn.melreza.hsaf.core.trace;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * HsafRpcCounter定时任务配置
 */
@Configuration
@EnableScheduling
public class HsafRpcCounterConfiguration {
}
