/*
 * Strips seven data-access and service bean definitions from the Spring registry when the
 * BridgeGateController singleton has isBGProxy set. As a BeanFactoryPostProcessor it runs after
 * the definitions are loaded and before beans are created, so none of the removed beans are ever
 * instantiated. Any other error is logged and swallowed, so context startup goes on.
 */
package com.norsalor.bridgegate.web4.control;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;

public class BGProxyBeanFactoryPostProcessor implements BeanFactoryPostProcessor
{
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException
    {
        try
        {
            BridgeGateController bgController = BridgeGateController.getInstance();
            if (bgController.isBGProxy)
            {
                // This cast works only for a factory that is also a registry; otherwise the
                // ClassCastException reaches the outer catch and nothing is removed.
                BeanDefinitionRegistry registry = (BeanDefinitionRegistry) beanFactory;

                // Each removal sits in its own try, so a bean that is not defined is skipped and
                // the remaining removals still run.
                try
                {
                    registry.removeBeanDefinition("extDataSource");
                }
                catch (NoSuchBeanDefinitionException ex)
                {
                }
                try
                {
                    registry.removeBeanDefinition("sessionFactory");
                }
                catch (NoSuchBeanDefinitionException ex)
                {
                }

                try
                {
                    registry.removeBeanDefinition("baseDao");
                }
                catch (NoSuchBeanDefinitionException ex)
                {
                }

                try
                {
                    registry.removeBeanDefinition("portalDao");
                }
                catch (NoSuchBeanDefinitionException ex)
                {
                }

                try
                {
                    registry.removeBeanDefinition("userDao");
                }
                catch (NoSuchBeanDefinitionException ex)
                {
                }

                try
                {
                    registry.removeBeanDefinition("portalService");
                }
                catch (NoSuchBeanDefinitionException ex)
                {
                }

                try
                {
                    registry.removeBeanDefinition("userService");
                }
                catch (NoSuchBeanDefinitionException ex)
                {
                }

            }
        }
        catch (Exception ex)
        {
            Log.error(BGProxyBeanFactoryPostProcessor.class, " postProcessBeanFactory() error: ", ex);
        }
    }
}
