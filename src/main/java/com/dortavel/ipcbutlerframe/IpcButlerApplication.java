/*
 * Makes sure a data directory exists, then boots Spring with components scanned from this module
 * and the common module, and MyBatis mappers from the api mapper package.
 */
package com.dortavel.ipcbutlerframe;

import java.io.File;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * @name: IpcButlerApplication
 * @package: com.dortavel.ipcbutlerframe
 * @description: 程序入口, 扫描本模块及公共模块的组件
 */
@SpringBootApplication(scanBasePackages = {"com.dortavel.ipcbutlerframe", "com.dortavel.ipcbutlercommon"})
@MapperScan("com.dortavel.ipcbutlerframe.api.mapper")
public class IpcButlerApplication {

    public static void main(String[] args) {
        // SQLite 数据文件所在目录
        new File("data").mkdirs();
        // Runs only after mkdirs, so startup finds data under the working directory; mkdirs just
        // returns false when the folder already exists.
        SpringApplication.run(IpcButlerApplication.class, args);
    }

}
