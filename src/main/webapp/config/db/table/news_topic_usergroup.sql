create table news_topic_usergroup
(
id int identity not null,
topic_id int null,
group_id int null,
primary key (id)
)
