/*
 * Runs Jakarta Bean Validation on objects and turns the violations into a ValidateEntity holding a
 * pass flag and per-property messages. validate checks a whole bean for the given groups, and
 * validatePropertys checks only the named properties. Both pass their violation sets to
 * getValidateMsg, which merges the messages for each property path into one entry.
 */
package com.product.util;

import com.product.model.PropertyValidateEntity;
import com.product.model.ValidateEntity;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

public class ValidateUtils {

    /**
     * Built once when the class loads and shared by every call.
     */
    private static Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * 校验bean
     *
     * @param t      bean
     * @param groups 校验组
     * @return ValidateEntity
     */
    public static <T> ValidateEntity validate(T t, Class<?>... groups) throws Exception {
        ValidateEntity validate = new ValidateEntity();
        try {
            Set<ConstraintViolation<T>> violationSet = validator.validate(t, groups);
            // Any violation sets the code to false and attaches the messages; an empty set means
            // the bean passed.
            if (!StringUtils.isEmpty(violationSet) && violationSet.size() > 0) {
                validate.setCode(false);
                List<PropertyValidateEntity> msg = getValidateMsg(violationSet);
                validate.setPropmsg(msg);
            } else {
                validate.setCode(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The rethrown exception keeps only the message, not the original type or cause.
            throw new Exception(e.getMessage());
        }

        return validate;
    }

    /**
     * 校验bean的指定属性
     *
     * @param t        bean
     * @param fileds   属性数组
     * @return ValidateEntity
     */
    public static <T> ValidateEntity validatePropertys(T t, String... fileds) {
        ValidateEntity validate = new ValidateEntity();
        List<PropertyValidateEntity> msg=new ArrayList<PropertyValidateEntity>();
        // Violations from all listed properties go into one list, and with no names given the
        // result passes. A name the bean does not have makes validateProperty throw
        // IllegalArgumentException.
        for (String field : fileds) {
            Set<ConstraintViolation<T>> violationSet = validator.validateProperty(t, field);
            List<PropertyValidateEntity> propmsg=getValidateMsg(violationSet);
            msg.addAll(propmsg);
        }

        if (!StringUtils.isEmpty(msg) && msg.size() > 0) {
            validate.setCode(false);
            validate.setPropmsg(msg);
        } else {
            validate.setCode(true);
        }

        return validate;
    }

    //校验消息
    private static <T> List<PropertyValidateEntity> getValidateMsg(Set<ConstraintViolation<T>> violationSet){

        List<PropertyValidateEntity> msg=new ArrayList<PropertyValidateEntity>();
        for (ConstraintViolation<T> constraintViolation : violationSet) {
            String prop = constraintViolation.getPropertyPath().toString();
            String validatemsg=constraintViolation.getMessage();

            System.out.println("propertypath: " + constraintViolation.getPropertyPath()
                    + "  message: " + constraintViolation.getMessage());

            // Paths are compared ignoring case, and a repeated path adds its message after a
            // comma: messages A and B on name end as one entry with msg "A,B", in the set's
            // iteration order.
            if(msg.stream().anyMatch(e->e.getProperty().equalsIgnoreCase(prop))){
                  PropertyValidateEntity entity= msg.stream().filter(e->e.getProperty().equalsIgnoreCase(prop)).collect(Collectors.toList()).get(0);
                  entity.setMsg(String.format("%1$s,%2$s",entity.getMsg(),validatemsg));
            }else{
                PropertyValidateEntity entity=new PropertyValidateEntity();
                entity.setProperty(prop);
                entity.setMsg(validatemsg);
                msg.add(entity);
            }
        }
       return msg;
    }
}
