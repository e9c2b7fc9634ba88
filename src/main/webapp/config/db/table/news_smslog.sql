create table news_smslog
(
id int identity not null,
news_id int null,
user_id int null,
msgtype int null,
received int null,
sendsmsdate datetime null,
primary key (id)
)
