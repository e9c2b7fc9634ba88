create table news_agree
(
id int identity not null,
news_id int null,
critique_id int null,
user_id int null,
type varchar(20) null,
agree int null,
rq datetime null,
primary key (id)
)
