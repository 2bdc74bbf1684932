/*
 * Runs a Telegram long-polling bot that gives an online Minecraft player a reward once the
 * Telegram user is a member of every configured channel. startBot registers the inner Bot, which
 * hands each update to handleUpdate asynchronously. The conversation goes: /start sends channel
 * link buttons and a check button; the check callback verifies membership and offers a reward
 * button; the reward callback verifies again and moves the chat to WAITING_FOR_NICK; the next text
 * is treated as a nick and checked against RewardManager, and if that player is online the
 * configured commands run on the server thread. Outgoing messages are sent asynchronously and
 * failures are only logged.
 */
package obvinor.stelegramrewards;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.methods.groupadministration.GetChatMember;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.chatmember.ChatMember;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;
import org.telegram.telegrambots.meta.generics.BotSession;
import org.telegram.telegrambots.updatesreceivers.DefaultBotSession;

public class TelegramBot {

    private final sTelegramRewards plugin;
    private final RewardManager rewardManager;
    private final FileConfiguration config;

    private Bot bot;
    /**
     * Both stay null until startBot succeeds; stopBot relies on that null check.
     */
    private BotSession session;

    public TelegramBot(sTelegramRewards plugin, RewardManager rewardManager) {
        this.plugin = plugin;
        this.rewardManager = rewardManager;
        this.config = plugin.getConfig();
    }

    public void startBot() {
        // Trimming means a whitespace-only token counts as empty and the bot is not started.
        String token = config.getString("telegram.bot-token", "").trim();
        if (token.isEmpty()) {
            Bukkit.getLogger().severe("[TelegramBot] Токен бота пустой! Укажи его в config.yml");
            return;
        }

        try {
            TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);
            DefaultBotOptions options = new DefaultBotOptions();
            String apiUrl = config.getString("telegram.api-url", "");
            // An empty api-url keeps the library's default Telegram endpoint.
            if (!apiUrl.isEmpty()) options.setBaseUrl(apiUrl);
            bot = new Bot(options);
            // If registration throws, session stays null and stopBot does nothing.
            session = botsApi.registerBot(bot);
            Bukkit.getLogger().info("[TelegramBot] Бот успешно запущен!");
        } catch (TelegramApiException e) {
            Bukkit.getLogger().severe("[TelegramBot] Ошибка при запуске бота: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void stopBot() {
        if (session != null) session.stop();
    }

    public class Bot extends TelegramLongPollingBot {

        public Bot(DefaultBotOptions options) {
            super(options);
        }

        @Override
        public String getBotUsername() {
            String username = config.getString("telegram.bot-username");
            if (username == null || username.trim().isEmpty()) {
                return "admin_forgot_username"; // fallback
            }
            return username;
        }

        @Override
        public String getBotToken() {
            // Returns the untrimmed value, while startBot validated the trimmed one.
            return config.getString("telegram.bot-token", "");
        }

        @Override
        public void onUpdateReceived(Update update) {
            // Returns at once so polling is not blocked; updates are handled concurrently, so two
            // updates from one chat may be processed in either order.
            CompletableFuture.runAsync(() -> handleUpdate(update));
        }

        private void handleUpdate(Update update) {
            try {
                if (update.hasMessage() && update.getMessage().hasText()) {
                    long chatId = update.getMessage().getChatId();
                    String message = update.getMessage().getText().trim();

                    // Checked before the /start test, so while a nick is awaited even "/start" is
                    // taken as the nick.
                    if (rewardManager.getState(chatId) == RewardManager.State.WAITING_FOR_NICK) {
                        handleNickInput(chatId, message);
                        return;
                    }

                    // Any other text outside the nick step is ignored.
                    if (message.equalsIgnoreCase("/start")) sendSubscribeButtons(chatId);

                } else if (update.hasCallbackQuery()) {
                    long chatId = update.getCallbackQuery().getMessage().getChatId();
                    String callbackId = update.getCallbackQuery().getId();
                    String data = update.getCallbackQuery().getData();

                    // Answering first clears the button's loading state in the client, whatever
                    // the handler decides next.
                    answerCallback(callbackId);

                    if (data.equals("check_subscriptions")) handleSubscriptionCheck(chatId);
                    else if (data.equals("get_reward")) {
                        // Membership is checked again here because the user may have left a
                        // channel after the check step or pressed an old button; the chat id is
                        // used as the user id, which matches only in private chats.
                        if (checkSubscription(chatId)) {
                            rewardManager.setState(chatId, RewardManager.State.WAITING_FOR_NICK);
                            sendMessage(chatId, msg("messages.enter-nick"));
                        } else {
                            rewardManager.setState(chatId, null);
                            sendMessage(chatId, msg("messages.not-subscribed"));
                        }
                    }
                }
            } catch (Exception e) {
                Bukkit.getLogger().warning("[TelegramBot] Ошибка обработки обновления: " + e.getMessage());
                e.printStackTrace();
            }
        }

        private void answerCallback(String callbackId) {
            CompletableFuture.runAsync(() -> {
                try {
                    execute(new AnswerCallbackQuery(callbackId));
                } catch (TelegramApiException e) {
                    Bukkit.getLogger().warning("[TelegramBot] Ошибка ответа на CallbackQuery: " + e.getMessage());
                }
            });
        }

        private void handleSubscriptionCheck(long chatId) {
            sendMessage(chatId, msg("messages.checking-subscriptions"));
            // The check runs off the handler thread; since the "checking" notice and the result
            // are both sent asynchronously, their delivery order is not fixed.
            CompletableFuture.supplyAsync(() -> checkSubscription(chatId))
                    .thenAccept(result -> {
                        if (result) {
                            sendRewardButton(chatId);
                            rewardManager.setState(chatId, RewardManager.State.READY);
                        } else {
                            sendMessage(chatId, msg("messages.not-subscribed"));
                        }
                    });
        }

        private void sendSubscribeButtons(long chatId) {
            SendMessage message = new SendMessage(String.valueOf(chatId), msg("messages.start-text"));
            message.disableWebPagePreview();

            InlineKeyboardMarkup markup = new InlineKeyboardMarkup();
            List<List<InlineKeyboardButton>> rows = new ArrayList<>();

            ConfigurationSection channelsSection = config.getConfigurationSection("channels");
            if (channelsSection != null) {
                // One button row per channel, in key order; a channel without a url gets no button
                // but is still required by checkSubscription.
                for (String key : channelsSection.getKeys(false)) {
                    String buttonText = getChannelButtonText(key);
                    String url = config.getString("channels." + key + ".url", "");
                    if (url == null || url.trim().isEmpty()) continue;
                    List<InlineKeyboardButton> row = new ArrayList<>();
                    row.add(createUrlButton(buttonText, url));
                    rows.add(row);
                }
            }

            // The check button is always the last row, even when no channels are configured.
            List<InlineKeyboardButton> checkRow = new ArrayList<>();
            checkRow.add(createCallbackButton(msg("messages.check-button-text"), "check_subscriptions"));
            rows.add(checkRow);

            markup.setKeyboard(rows);
            message.setReplyMarkup(markup);
            send(message);
        }

        private void sendRewardButton(long chatId) {
            SendMessage message = new SendMessage(String.valueOf(chatId), msg("messages.reward-available"));
            message.disableWebPagePreview();

            InlineKeyboardMarkup markup = new InlineKeyboardMarkup();
            List<List<InlineKeyboardButton>> rows = new ArrayList<>();
            List<InlineKeyboardButton> row = new ArrayList<>();
            row.add(createCallbackButton(msg("messages.reward-button-text"), "get_reward"));
            rows.add(row);

            markup.setKeyboard(rows);
            message.setReplyMarkup(markup);
            send(message);
        }

        /**
         * Synchronized on the Bot instance, so nick handling runs one chat at a time and two
         * claims cannot both pass hasReceivedReward before markRewardReceived records one.
         */
        private synchronized void handleNickInput(long chatId, String nick) {
            if (rewardManager.hasReceivedReward(nick, chatId)) {
                sendMessage(chatId, msg("messages.already-received"));
                rewardManager.setState(chatId, null);
                return;
            }

            // The state is cleared below in this case too, so the user must press the reward
            // button again to retry.
            if (!rewardManager.isPlayerOnline(nick)) {
                sendMessage(chatId, msg("messages.player-offline"));
            } else {
                // Recorded before the commands run, so a repeat request arriving next already sees
                // the claim.
                rewardManager.markRewardReceived(nick, chatId);
                giveRewards(nick);
                sendMessage(chatId, msg("messages.reward-success"));
            }

            rewardManager.setState(chatId, null);
        }

        private void giveRewards(String nick) {
            List<String> rewards = config.getStringList("rewards.commands");
            // Bukkit commands must be dispatched on the main server thread, so the loop is
            // scheduled there.
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (String command : rewards) {
                    if (command != null && !command.trim().isEmpty()) {
                        // For example "give %player% diamond 1" with nick Steve becomes "give
                        // Steve diamond 1"; the nick is inserted exactly as the user typed it.
                        String parsedCommand = command.replace("%player%", nick);
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCommand);
                    }
                }
            });
        }

        private boolean checkSubscription(long userId) {
            ConfigurationSection channelsSection = config.getConfigurationSection("channels");
            // With no channels configured every user passes the check.
            if (channelsSection == null || channelsSection.getKeys(false).isEmpty()) {
                Bukkit.getLogger().warning("[TelegramBot] В config.yml не указаны каналы для проверки подписки.");
                return true;
            }

            try {
                for (String key : channelsSection.getKeys(false)) {
                    // getLong returns 0 for a missing id, and one such channel fails the whole
                    // check.
                    long channelId = config.getLong("channels." + key + ".id");
                    if (channelId == 0) {
                        Bukkit.getLogger().warning("[TelegramBot] У канала " + key + " не указан id.");
                        return false;
                    }

                    ChatMember member = execute(new GetChatMember(String.valueOf(channelId), userId));
                    // Stops at the first channel where the user is not a member, so later channels
                    // are not queried.
                    if (!isSubscribed(member)) return false;
                }
                return true;
            } catch (TelegramApiException e) {
                Bukkit.getLogger().warning("[TelegramBot] Ошибка при проверке подписки: " + e.getMessage());
                // An API error, such as a channel the bot cannot read, is treated as not
                // subscribed.
                return false;
            }
        }

        private boolean isSubscribed(ChatMember member) {
            if (member == null) return false;
            String status = member.getStatus();
            // Any other status, such as left or kicked, counts as not subscribed.
            return "member".equals(status) || "administrator".equals(status) || "creator".equals(status);
        }

        private InlineKeyboardButton createUrlButton(String text, String url) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(text);
            button.setUrl(url);
            return button;
        }

        private InlineKeyboardButton createCallbackButton(String text, String callbackData) {
            InlineKeyboardButton button = new InlineKeyboardButton();
            button.setText(text);
            button.setCallbackData(callbackData);
            return button;
        }

        private void sendMessage(long chatId, String text) {
            SendMessage message = new SendMessage(String.valueOf(chatId), text);
            message.disableWebPagePreview();
            send(message);
        }

        private void send(SendMessage message) {
            CompletableFuture.runAsync(() -> {
                try {
                    message.disableWebPagePreview();
                    execute(message);
                } catch (TelegramApiException e) {
                    Bukkit.getLogger().warning("[TelegramBot] Ошибка при отправке сообщения: " + e.getMessage());
                }
            });
        }

        private String msg(String path) {
            // The placeholder is sent to the user, so a missing key shows its path in the chat.
            if (!config.contains(path))
                return "Администратор забыл добавить текст: " + path;

            String text = config.getString(path);
            if (text == null || text.trim().isEmpty())
                return "Администратор забыл добавить текст: " + path;

            return color(text);
        }

        private String getChannelButtonText(String key) {
            String path = "channels." + key + ".button-text";
            if (!config.contains(path))
                return "Администратор забыл добавить текст: " + path;

            String text = config.getString(path);
            if (text == null || text.trim().isEmpty())
                return "Администратор забыл добавить текст: " + path;

            return color(text);
        }

        private String color(String text) {
            if (text == null) return "";
            // Every & becomes the section sign used for Minecraft colour codes, including any
            // literal ampersand in the text.
            return text.replace("&", "§");
        }
    }
}
