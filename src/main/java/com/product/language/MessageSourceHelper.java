package com.product.language;

import com.product.model.ServiceSession;
import com.product.util.SpringContext;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.util.StringUtils;

/**
 * Looks message codes up in the bundles of the messageSource bean. The last instance given a
 * message source is the default one.
 */
public class MessageSourceHelper {
    private static MessageSourceHelper defaultHelper = new MessageSourceHelper();

    private MessageSource messageSource;

    public static MessageSourceHelper getDefault() {
        return defaultHelper;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
        defaultHelper = this;
    }

    /**
     * The locale is the given one, else the current session's, else Chinese. A code with no text
     * gives defaultFmt, or the code itself.
     */
    public String getMessage(String code, String defaultFmt, String locale, Object[] args) {
        String fallback = defaultFmt == null ? code : defaultFmt;
        if (messageSource == null) {
            return format(fallback, args);
        }
        return messageSource.getMessage(code, args, fallback, toLocale(locale));
    }

    /**
     * The pattern with its {n} replaced by args; as it stands when there are none.
     */
    public static String format(String pattern, Object[] args) {
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }

    private static Locale toLocale(String locale) {
        if (!StringUtils.hasText(locale)) {
            ServiceSession session = SpringContext.getSession();
            locale = session == null ? null : session.getLocale();
        }
        return StringUtils.hasText(locale) ? StringUtils.parseLocale(locale) : Locale.SIMPLIFIED_CHINESE;
    }
}
