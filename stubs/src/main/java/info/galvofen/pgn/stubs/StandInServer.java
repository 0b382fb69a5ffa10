// Stand-in for the game-network server and its auth issuer: Spring Boot entry point, and /downloads/** from the data.
package info.galvofen.pgn.stubs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@SpringBootApplication
public class StandInServer {

    public static void main(String[] args) {
        SpringApplication.run(StandInServer.class, args);
    }

    @Bean
    WebMvcConfigurer downloads(Data data) {
        return new WebMvcConfigurer() {
            @Override
            public void addResourceHandlers(ResourceHandlerRegistry registry) {
                registry.addResourceHandler("/downloads/**").addResourceLocations(
                        data.downloadRoots().stream().map(p -> p.toUri().toString()).toArray(String[]::new));
            }
        };
    }
}
