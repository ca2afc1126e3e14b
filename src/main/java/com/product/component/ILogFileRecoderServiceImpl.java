package com.product.component;

import com.shiji.core.service.ILogRecoderService;

/**
 * The log recorder that leaves the log to the logging files.
 */
public class ILogFileRecoderServiceImpl implements ILogRecoderService {
}
