/*
 * Transactions by method name for classes in packages named service, run by the context's
 * transaction manager: add*, save*, insert*, update*, delete* and remove* in a REQUIRED
 * transaction, get*, find*, query*, list*, select* and count* in a read-only one; a
 * RuntimeException rolls back.
 */
package com.github.welmemex.bootfastconfig.config;

import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.NameMatchTransactionAttributeSource;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionInterceptor;

public class TransactionAdviceConfig {

    private static final String AOP_POINTCUT_EXPRESSION = "execution(* *..service..*.*(..))";

    private static final String[] REQUIRED_METHODS = {"add*", "save*", "insert*", "update*", "delete*", "remove*"};

    private static final String[] READ_ONLY_METHODS = {"get*", "find*", "query*", "list*", "select*", "count*"};

    @Bean
    public static Advisor txAdviceAdvisor(BeanFactory beanFactory) {
        RuleBasedTransactionAttribute required = new RuleBasedTransactionAttribute();
        required.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        RuleBasedTransactionAttribute readOnly = new RuleBasedTransactionAttribute(required);
        readOnly.setReadOnly(true);
        NameMatchTransactionAttributeSource source = new NameMatchTransactionAttributeSource();
        for (String method : REQUIRED_METHODS) {
            source.addTransactionalMethod(method, required);
        }
        for (String method : READ_ONLY_METHODS) {
            source.addTransactionalMethod(method, readOnly);
        }
        TransactionInterceptor txAdvice = new TransactionInterceptor();
        txAdvice.setTransactionAttributeSource(source);
        // No manager is set, so the interceptor takes the context's own when a call first needs it.
        txAdvice.setBeanFactory(beanFactory);
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression(AOP_POINTCUT_EXPRESSION);
        return new DefaultPointcutAdvisor(pointcut, txAdvice);
    }
}
