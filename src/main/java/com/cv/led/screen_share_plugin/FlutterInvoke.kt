package com.cv.led.screen_share_plugin

/**
 * 标识FlutterPlugin类成员方法可供Flutter侧调用
 *
 */
/**
 * @property Target 注解修饰符 且仅仅是针对函数
 * @property Retention 注解不仅被保存到class文件中，jvm加载class文件之后，仍然存在
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class FlutterInvoke
