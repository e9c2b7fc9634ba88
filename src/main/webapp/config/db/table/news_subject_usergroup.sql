create table news_subject_usergroup
(
id int identity not null,
subject_id int null,
group_id int null,
primary key (id)
)
